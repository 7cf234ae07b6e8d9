/*
 * Holds the 7x7 penguin board of one level in static state and drives play on it. init fills the
 * board so that no three equal colours line up, then rRotate and lRotate turn the 2x2 block whose
 * bottom-right corner is the cursor point. update runs one animation phase per call: rotation,
 * then explosion of the runs that tris marked, then cascaPinguini, which drops the survivors and
 * refills the columns, and then tris again so chains continue. A rotation that made no run is
 * turned back. Elapsed time counts from startTime only while nothing animates, and update calls
 * TheGame.gameOver on timeout and TheGame.nextLevel once score reaches target. renderCampo draws
 * the board, the time bar, the score bar and the texts.
 */
package it.valmelor.JammyBreeze;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Campo {

        public static final int NPING = 7;                                                      //numero di pinguini per lato


        /**
         * Indexed [x][y]: x is the column and y the row, with row 0 at the top and row NPING-1 at
         * the bottom, where falling penguins land. The array is static, so every Campo instance
         * shares one board.
         */
        private static Pinguino pinguini[][];                                   //array di pinguini
        private Random random;                                                  //generatore casuale

        /**
         * Kept within 1..NPING-1 by the movement methods, so the rotation block (xCur-1..xCur,
         * yCur-1..yCur) always stays on the board. init sets it to (3,4).
         */
        public static int xCur, yCur;                                                   //coordinate regolari del cursore
        private static final int GHIACCIO = 10345975;                                   //colore del ghiaccio
        private static Image border;                                                                    //immagine del bordo dello schermo
        private static int ncolor;                                                              //numero di colori
        private static int target;                                                              //punteggio da raggiungere per passare di livello
        public static int score;                                                //punteggio attuale

        private static long startTime;                                                  //tempo a inizio livello
        private static long maxTime;                                                    //tempo per fare ciascun livello
        /**
         * Milliseconds of play counted in the level. It stays frozen while an animation runs or a
         * move waits, and it grows by 3000 for each rotation that update turns back.
         */
        public static long time;                                                                //tempo trascorso nel livello
        /**
         * Milliseconds per cube of the 26-cube time bar. For a 60 s level, maxTime is 60000 and
         * each cube lasts 60000/26 = 2307 ms.
         */
        private static int tempoCubo;                                           //tempo di ciascun cubetto della barra

        public static Image pinguineria;                                                        //immagine di TUTTI i pinguini
        private static Image lBts, rBts;                                        //Immagine del bottone sinistro\destro
        private static Image cubetto, snowBalls;                                                       //immagini del cubetto e delle palle di neve
        public static Image spruzzi, blocco;                                                       //immagini delle palle esplose e del blocco
        private static Image cursor;                                                                            //immagine del cursore
        public static Sprite lBt, rBt;                                  //sprite pulsanti
        private static Sprite snowBall;                                                 //sprite per le sfere da disegnare nel campo

        /**
         * update checks exploding first, then falling, then rotating; isAnimated reports whether
         * any of the three is set.
         */
        public static boolean falling;     //animazione di caduta
        public static boolean exploding;        //animazione Esplodente
        public static boolean rotating; // animazione di rotazione
        public static boolean rightRotating;    //direzione di rotazione
        /**
         * Makes renderCampo repaint the whole time bar green once. init and resumeLevel set it,
         * and the next render clears it.
         */
        private static boolean primoRender;     //e' vero al primo render di un livello
        /**
         * Bottom-right corner of the 2x2 block being turned. It is taken from the cursor when a
         * move starts and kept, so the reverse turn acts on the same block.
         */
        public static int xRot, yRot;   //coordinate di rotazione

        /**
         * Set by the player's rotation. It is cleared when update finds a run, or when the reverse
         * rotation toggles it back.
         */
        public static boolean mossa=false;      //e' vero se una mossa attende di essere verificata


        //COSTRUTTORE
        public Campo(){
                // Every field written here is static, so building another Campo replaces the
                // shared board and images. The cells stay null until init fills them.
                pinguini=new Pinguino[NPING][NPING];
                random=new Random();
                try {
                        border=Image.createImage("/it/valmelor/JammyBreeze/res/images/border.png");
                        pinguineria=Image.createImage("/it/valmelor/JammyBreeze/res/images/pinguini.png");
                        snowBalls=Image.createImage("/it/valmelor/JammyBreeze/res/images/snowBalls.png");
                        spruzzi=Image.createImage("/it/valmelor/JammyBreeze/res/images/spruzzi.png");
                        lBts=Image.createImage("/it/valmelor/JammyBreeze/res/images/buttonLeft.png");
                        rBts=Image.createImage("/it/valmelor/JammyBreeze/res/images/buttonRight.png");
                        cursor=Image.createImage("/it/valmelor/JammyBreeze/res/images/cursor.png");
                        cubetto=Image.createImage("/it/valmelor/JammyBreeze/res/images/cubetto.png");
                        blocco=Image.createImage("/it/valmelor/JammyBreeze/res/images/blocco.png");
                } catch (IOException e) {}
                lBt=new Sprite(lBts, 48, 13,0,2);
                rBt=new Sprite(rBts, 48, 13,0,2);
                snowBall=new Sprite(snowBalls, 8, 8,0,2);
                // Frame 1 is the look used while idle; update switches to frame 0 during falls and
                // explosions.
                snowBall.setFrame(0,1);
                // Zero marks a board that has no penguins yet, which destroyCampo checks before
                // touching the cells.
                ncolor=0;
        }

        //METODI

        /**restituisce il pinguino specificato da (x,y)
         */
        public static Pinguino getPinguino(int x, int y){
                // No bounds check is made: x and y must both be in 0..NPING-1.
                return pinguini[x][y];
        }

        /**Crea in (x,y) un pinguino del colore indicato
         */
        public static void putPinguino(int x,int y,int c,boolean b,int p){
                // With b set, the new penguin takes the board's current rotating, exploding and
                // falling flags; otherwise all three are false. p is passed through unchanged.
                if(b)
                        pinguini[x][y]=new Pinguino(c,rotating,exploding,falling,p);
                else
                        pinguini[x][y]=new Pinguino(c,false,false,false,p);
        }

        /**inizializza il campo con il numero di colori, tempo, punteggio da raggiungere, numero di eschimesi e numero di blocchi
         */
        public void init(int ncolori, int secondi, int punti,int eschimesi, int blocchi){
                // ncolori must be positive, because random takes a remainder by it. Colour codes
                // below 6 can form runs in tris, and this method writes 6 for an eskimo and 7 for
                // a block.
                int eschimesirimanenti=eschimesi;
                int blocchirimanenti=blocchi;
                ncolor=ncolori;
                target=punti;
                score=0;

                int xe=0,ye=0;
                int matcol[][]=new int[NPING][NPING];                                                   //matrice dei colori in fase di prepartita
                // Collects the colours that would complete a run of three with the two cells
                // already placed behind this one, in four directions. z counts the entries,
                // duplicates included.
                int escl[]=new int[4];                                                                  //conterra' i colori da evitare

                for( int i=0; i<NPING; i++) {
                        nextyi:for( int j=0; j<NPING; j++) {
                                for( int k=0; k<4; k++)
                                        escl[ k]=-1;                                                    //reset di escl a -1
                                int z=0;                                                                                // contatore di escl

                                // Same column, the two rows above. Example: at i=0, j=2, if rows 0
                                // and 1 both hold colour 3, then colour 3 is excluded.
                                if( j>1) // j
                                        if( matcol[ i][ j-1]==matcol[ i][ j-2]) {                                                               // 2 happened before
                                                escl[ z]=matcol[ i][ j-1];
                                                ++z;
                                        }

                                // Checks the two columns back in the same row, then the two
                                // diagonals reaching back up-left and down-left; the test
                                // j<NPING-2 keeps j+2 on the board.
                                if( i>1 ) {

                                        if( matcol[ i-2][ j]==matcol[ i-1][ j]) {                                                               	// 2 happened before
                                                escl[ z]=matcol[ i-1][ j];
                                                ++z;
                                        }

                                        if( j>1 )                                                                                        // i left-down diag;
                                                if( matcol[ i-1][ j-1]==matcol[ i-2][ j-2]) {
                                                        escl[ z]=matcol[ i-1][ j-1];
                                                        ++z;
                                                }

                                        if( j<NPING-2 ) 																	// i left-up diag
                                                if( matcol[ i-1][ j+1]==matcol[ i-2][ j+2]) {
                                                        escl[ z]=matcol[ i-1][ j+1];
                                                        ++z;
                                                }
                                }
                                // The four cells with i<=1 and j<=1 cannot end a run, so they take
                                // any colour directly.
                                if(i>1||j>1){
                                        // When the count of exclusions reaches ncolor, there may
                                        // be no colour left to pick. An eskimo then fills the cell
                                        // if any remain. Otherwise i and j each step back two,
                                        // floored at zero, and the loop resumes from there,
                                        // overwriting cells it had already filled with fresh
                                        // draws.
                                        if(z>=ncolor){//se tutti i colori sono esclusi si torna indietro o si mette un eschimese
                                                if(eschimesirimanenti==0){
                                                        i=(i>2?i-2:0);
                                                        j=(j>2?j-2:0);
                                                        continue;

                                                }
                                                else{
                                                        // Code 6 never matches in tris, so it breaks every
                                                        // run that passes through this cell.
                                                        matcol[i][j]=6;
                                                        eschimesirimanenti--;
                                                        continue;
                                                }
                                        }
                                }
                                else{
                                        matcol[i][j]=random(ncolor);
                                        continue nextyi;
                                }
                                // Rejection sampling: draw until the colour is not in escl. This
                                // ends because fewer than ncolor entries are excluded on this
                                // path, so at least one colour is allowed.
                                outterCicle:while(true){
                                        matcol[ i][ j]=random(ncolor);
                                        boolean errato=false;
                                        for( int k=0; k<z; k++) {
                                                if( matcol[ i][ j]==escl[ k]) {
                                                        errato=true;
                                                        break;
                                                }
                                        }
                                        if( !errato)	break outterCicle;
                                }
                        }
                }
                // Eskimos not used while filling go on random cells that are not eskimos yet. This
                // loop needs at least that many non-eskimo cells in order to end.
                while(eschimesirimanenti>0){
                        xe=random(NPING);
                        ye=random(NPING);
                        if(matcol[xe][ye]!=6){
                                matcol[xe][ye]=6;
                                --eschimesirimanenti;
                        }
                }


                // Blocks go on rows 0..NPING-2 only, because tris removes any block on the bottom
                // row. Draws are not checked against earlier ones, so a block can overwrite an
                // eskimo or another block.
                while(blocchirimanenti>0){
                        int xb=random(NPING);
                        int yb=random(NPING-1);
                        matcol[xb][yb]=7;
                        blocchirimanenti--;
                }

                // Every cell gets a fresh Pinguino built from the finished colour matrix, with no
                // animation running.
                for(int m=0;m<NPING;m++)
                        for(int n=0;n<NPING;n++)
                                pinguini[m][n]=new Pinguino(matcol[m][n],false,false,false,0);

                xCur=3;
                yCur=4;
                // secondi*1000 is computed in int before it is widened to long.
                maxTime=secondi*1000;
                time=0;
                primoRender=true;
                tempoCubo=(int)(maxTime/26);
        }

        /**ATTIVA IL TIMER
         */
        public void startLevel(){
                // Must follow init: update measures elapsed time as the current time minus
                // startTime.
                startTime=System.currentTimeMillis();
        }

        /**RIATTIVA IL TIMER, DOPO UNA PAUSA
         */
        public void resumeLevel(){
                primoRender=true;
                // Rebases startTime so the next elapsed reading continues from time. With time
                // 12000, startTime becomes now-12000, so the pause and any animation are not
                // counted.
                startTime=System.currentTimeMillis()-time;
        }


        /**ripristina i parametri di un livello salvato e l'eventuale rotazione in corso
         */
        public static void prepareSavedLevel(int punti, int secondi,int ncolori)
        {
          // Restores only the level limits, not the board, score or time. When rotating is set,
          // the four cells around (xRot, yRot) get the same turnTo calls that rRotate or lRotate
          // made, so the turn animation runs again.
          maxTime=secondi*1000;
          tempoCubo=(int)(maxTime/26);
          ncolor=ncolori;
          target=punti;
          if(rotating)
          {
            if(rightRotating)
            {
              pinguini[xRot-1][yRot-1].turnTo(false,true);
              pinguini[xRot-1][yRot].turnTo(true, true);
              pinguini[xRot][yRot].turnTo(false,false);
              pinguini[xRot][yRot-1].turnTo(true,false);
            }
            else
            {
              pinguini[xRot-1][yRot-1].turnTo(true, true);
              pinguini[xRot][yRot-1].turnTo(false,true);
              pinguini[xRot][yRot].turnTo(true, false);
              pinguini[xRot-1][yRot].turnTo(false,false);
            }
          }
        }

        /**SU
         */
        public void su(){
                // The lower limit is 1, not 0, because the cursor is the bottom-right corner of
                // the 2x2 rotation block.
                if(yCur>1)yCur--;
        }

        /**GIU'
         */
        public void giu(){
                // The upper limit NPING-1 keeps the block's bottom row on the board.
                if(yCur<NPING-1)yCur++;
        }

        /**DESTRA
         */
        public void destra(){
                if(xCur<NPING-1)xCur++;
        }

        /**SINISTRA
         */
        public void sinistra(){
                // Same lower limit of 1 as su, this time for the block's left column.
                if(xCur>1)xCur--;
        }

        /**ROTAZIONE DAL CENTRO VERSO DESTRA
         */
        public void rRotate(){
                // A new move takes the cursor point. While mossa is set, this call is the reverse
                // turn and reuses the stored point, even if the cursor has moved.
                if(!mossa){
                        xRot=xCur;
                        yRot=yCur;
                }
                // A block among the four cells cancels the rotation and leaves all state
                // unchanged, mossa included.
                if(pinguini[xRot-1][yRot-1].isBlocco()||pinguini[xRot][yRot-1].isBlocco()||pinguini[xRot][yRot].isBlocco()||pinguini[xRot-1][yRot].isBlocco())
                        return;

                rotating=true;
                rightRotating=true;

                // Scratch cell that holds the top-left value while the other three values shift.
                Pinguino temp=new Pinguino(0,false,false,false,0);

                // Clockwise with y pointing down: bottom-left moves to top-left, bottom-right to
                // bottom-left, top-right to bottom-right, and the old top-left to top-right. Each
                // destination corner gets its own turnTo flags.
                temp.copyFrom(pinguini[xRot-1][yRot-1]);
                pinguini[xRot-1][yRot-1].copyFrom(pinguini[xRot-1][yRot]);
                pinguini[xRot-1][yRot-1].turnTo(false,true);

                pinguini[xRot-1][yRot].copyFrom(pinguini[xRot][yRot]);
                pinguini[xRot-1][yRot].turnTo(true, true);

                pinguini[xRot][yRot].copyFrom(pinguini[xRot][yRot-1]);
                pinguini[xRot][yRot].turnTo(false,false);

                pinguini[xRot][yRot-1].copyFrom(temp);
                pinguini[xRot][yRot-1].turnTo(true,false);


                temp.destroy();
                // true after the player's turn, false again after the reverse turn that update
                // makes.
                mossa=!mossa;
        }

        /**ROTAZIONE DAL CENTRO VERSO SINISTRA
         */
        public void lRotate(){
                // Same capture rule as rRotate: the stored point is reused while mossa is set.
                if(!mossa){
                        xRot=xCur;
                        yRot=yCur;
                }
                if(pinguini[xRot-1][yRot-1].isBlocco()||pinguini[xRot][yRot-1].isBlocco()||pinguini[xRot][yRot].isBlocco()||pinguini[xRot-1][yRot].isBlocco())
                        return;
                rotating=true;
                rightRotating=false;

                Pinguino temp=new Pinguino(0,false,false,false,0);

                // Counter-clockwise: top-right moves to top-left, bottom-right to top-right,
                // bottom-left to bottom-right, and the old top-left to bottom-left.
                temp.copyFrom(pinguini[xRot-1][yRot-1]);
                pinguini[xRot-1][yRot-1].copyFrom(pinguini[xRot][yRot-1]);
                pinguini[xRot-1][yRot-1].turnTo(true, true);

                pinguini[xRot][yRot-1].copyFrom(pinguini[xRot][yRot]);
                pinguini[xRot][yRot-1].turnTo(false,true);

                pinguini[xRot][yRot].copyFrom(pinguini[xRot-1][yRot]);
                pinguini[xRot][yRot].turnTo(true, false);

                pinguini[xRot-1][yRot].copyFrom(temp);
                pinguini[xRot-1][yRot].turnTo(false,false);

                temp.destroy();
                mossa=!mossa;
        }

        /**Cerca tre o piu' pinguini uguali allineati e li elimina, insieme ai blocchi arrivati sul fondo
         */
        public boolean tris(){
                // Each scan walks one line, keeping the colour and length of the current run. When
                // the colour changes or the line ends, a run of three or more is killed by walking
                // back over its counter cells.
                int counter;
                int colour;
                boolean eliminati=false;

                // vettoriali
                for(int i = 0; i < NPING; i++) {
                        // Row scan: i is the row and j walks along x. Example: colours 2,2,2,1
                        // reach counter 3 at j=3, which kills x = 2, 1 and 0.
                        counter = 1;
                        colour = pinguini[0][ i].getColour();
                        //right
                        int j=1;
                        for(;j < NPING; j++) {
                                // The colour<6 test keeps the eskimo (6) and block (7) codes from
                                // counting, so they never form runs.
                                if(colour == pinguini[j][ i].getColour() && colour<6)
                                        counter++;
                                else{

                                        if(counter >= 3) {
                                                for( int k=j-1; k>=j-counter; k--)
                                                        pinguini[k][ i].kill();
                                                eliminati=true;
                                        }
                                        counter=1;
                                        colour=pinguini[j][ i].getColour();
                                }
                        }
                        // Catches a run that reaches the right edge, where no differing colour
                        // ends it; here j equals NPING.
                        if(counter >= 3) {
                                for( int k=j-1; k>=j-counter; k--)
                                        pinguini[k][ i].kill();
                                eliminati=true;
                        }

                }
                // Column scan: the same steps, with q walking down the rows.
                for(int o = 0; o < NPING; o++) {
                        counter = 1;
                        colour = pinguini[o][ 0].getColour();
                        //down
                        int q=1;
                        for(; q < NPING; q++) {
                                if(colour == pinguini[o][ q].getColour() && colour<6) {
                                        counter++;
                                }else{
                                        if(counter >= 3) {
                                                for( int k=q-1; k>=q-counter; k--)
                                                        pinguini[o][ k].kill();
                                                eliminati=true;
                                        }
                                        counter=1;
                                        colour=pinguini[o][ q].getColour();
                                }
                        }
                        if(counter >= 3) {
                                for( int k=q-1; k>=q-counter; k--)
                                        pinguini[o][ k].kill();
                                eliminati=true;
                        }

                }
                // diagonali che partono dal bordo sinistro
                int left, right, stop;


                // Up-right diagonals start at (0,u) and step x+1, y-1 up to the top row. u starts
                // at 2 because the shorter diagonals cannot hold three cells.
                for(int u=2; u<NPING; u++) {
                        counter = 1;
                        left = 1;
                        right = u-1;
                        colour = pinguini[0][ u].getColour();
                        for(; left<=u && right>=0; left++, right--) {
                                if(colour == pinguini[left][ right].getColour() && colour < 6) {
                                        counter++;
                                }
                                else{
                                        if(counter >= 3) {
                                                // Walks back down-left from the last cell of the
                                                // run: x falls and y rises, counter times.
                                                stop=left-1;
                                                int k=right+1;
                                                for(int z=0; z<counter; z++) {
                                                        pinguini[stop][ k].kill();
                                                        stop--;
                                                        k++;
                                                }
                                                eliminati=true;
                                        }
                                        counter=1;
                                        colour=pinguini[left][ right].getColour();
                                }
                        }
                        if(counter>=3) {
                                stop=left-1;
                                int k=right+1;
                                for(int z=0; z<counter; z++) {
                                        pinguini[stop][ k].kill();
                                        stop--;
                                        k++;
                                }
                                eliminati=true;
                        }
                }

                // diagonali che partono dal bordo inferiore
                for(int t=1; t<5; t++) {
                        // Up-right diagonals starting on the bottom row at (t,6). t=0 is the u=6
                        // diagonal already scanned, and t stops at 4, whose diagonal
                        // (4,6),(5,5),(6,4) is the last with three cells. The literals 5 and 6
                        // assume NPING is 7.
                        counter=1;
                        left=t+1;
                        right=5;
                        colour=pinguini[t][ 6].getColour();

                        for(; left<NPING && right>=t; left++, right--) {
                                if(colour==pinguini[left][ right].getColour() && colour<6) {
                                        counter++;
                                }
                                else{
                                        if(counter>=3) {
                                                stop=left-1;
                                                int k=right+1;
                                                for(int z=0; z<counter; z++) {
                                                        pinguini[stop][ k].kill();
                                                        stop--;
                                                        k++;
                                                }
                                                eliminati=true;
                                        }
                                        counter=1;
                                        colour=pinguini[left][ right].getColour();
                                }
                        }
                                if(counter>=3) {
                                        stop=left-1;
                                        int k=right+1;
                                        for(int z=0; z<counter; z++) {
                                                pinguini[stop][ k].kill();
                                                stop--;
                                                k++;
                                        }
                                        eliminati=true;
                                }
                }
                // diagonali discendenti che partono dal bordo superiore
                for(int s=0; s<NPING-2; s++) {
                        // Down-right diagonals from the top row at (s,0), stepping x+1, y+1. Since
                        // x-y stays s, both bounds stop the walk at the right edge.
                        counter=1;
                        left=s+1;
                        right=1;
                        colour=pinguini[s][ 0].getColour();
                        while(left<NPING && right<NPING-s) {
                                if(colour==pinguini[left][ right].getColour() && colour<6) {
                                        counter++;
                                }
                                else{
                                        if(counter>=3) {
                                                // Walks back up-left: x and y both fall, counter
                                                // times.
                                                stop=left-1;
                                                int k=right-1;
                                                for(int z=0; z<counter; z++) {
                                                        pinguini[stop][ k].kill();
                                                        stop--;
                                                        k--;
                                                }
                                                eliminati=true;
                                        }
                                        counter=1;
                                        colour=pinguini[left][ right].getColour();
                                }
                                left++;
                                right++;
                        }
                                if(counter>=3) {
                                        stop=left-1;
                                        int k=right-1;
                                        for(int z=0; z<counter; z++) {
                                                pinguini[stop][ k].kill();
                                                stop--;
                                                k--;
                                        }
                                        eliminati=true;
                                }
                }

                // diagonali discendenti che partono dal bordo sinistro
                for(int t=1; t<5; t++) {
                        // Down-right diagonals from the left edge at (0,t). t=0 is the main
                        // diagonal already scanned from the top, and t=4 gives the last three-cell
                        // diagonal, ending at (2,6).
                        counter=1;
                        left=1;
                        right=t+1;
                        colour=pinguini[0][ t].getColour();
                        while(left<NPING-t && right<NPING) {
                                if(colour==pinguini[left][ right].getColour() && colour<6) {
                                        counter++;
                                }
                                else{
                                        if(counter>=3) {
                                                stop=left-1;
                                                int k=right-1;
                                                for(int z=0; z<counter; z++) {
                                                        pinguini[stop][ k].kill();
                                                        stop--;
                                                        k--;
                                                }
                                                eliminati=true;
                                        }
                                        counter=1;
                                        colour=pinguini[left][ right].getColour();
                                }
                                left++;
                                right++;
                        }
                                if(counter>=3) {
                                        stop=left-1;
                                        int k=right-1;
                                        for(int z=0; z<counter; z++) {
                                                pinguini[stop][ k].kill();
                                                stop--;
                                                k--;
                                        }
                                        eliminati=true;
                                }
                }

                //ELIMINAZIONE blocchi
                for(int eh=0;eh<NPING;eh++)
                        if(pinguini[eh][NPING-1].isBlocco()){
                                // A block that has fallen to the bottom row is cleared like a run,
                                // which also makes tris report true.
                                pinguini[eh][NPING-1].kill();
                                eliminati=true;
                        }


                // true when anything was killed; update then starts the explosion phase.
                return eliminati;

        }


        /**CADUTA DEI PINGUINI O RINNOVO
         */
        public void cascaPinguini(){
                // For each column, pos is the lowest free row. Scanning up from the bottom, each
                // live penguin is copied down to pos. The order works because pos is never above
                // j, so no source cell is overwritten before it is read.
                for(int i=0;i<NPING;i++){
                        int pos=NPING-1;
                        for(int j=NPING-1;j>=0;j--)
                                if(!pinguini[i][j].isDead()){
                                        if(pos!=j){
                                                pinguini[i][pos].copyFrom(pinguini[i][j]);
                                                // fallFromTo receives the old row, the new row and a
                                                // random value in 0..2.
                                                pinguini[i][pos].fallFromTo(j,pos,random(3));
                                        }
                                        pos--;
                                }

                        // le caselle rimaste libere in alto ricevono nuovi pinguini
                        for(int j=pos;j>=0;j--){
                                // Rows 0..pos get colours below ncolor, so no eskimos or blocks
                                // appear. Their start rows are negative, above the board: with pos
                                // 1, row 1 falls from -1 and row 0 from -2, so each moves pos+1
                                // rows.
                                pinguini[i][j].resume(random(ncolor));
                                pinguini[i][j].fallFromTo(j-pos-1, j,random(3));
                        }
                }

        }

        /**imposta lo stato (premuto o no) del pulsante selezionato
         */
        public void setButton(int softkey, boolean flag) {
                // Softkey 1 is the left button, and any other value the right. Frame 1 shows the
                // button pressed.
                if (softkey == 1) {
                        if (flag)       lBt.setFrame(0, 1);
                        else lBt.setFrame(0, 0);
                }
                else{
                        if (flag)       rBt.setFrame(0, 1);
                        else rBt.setFrame(0, 0);
                }
        }

        /**aggiorna le animazioni:
         Esplosioni,Cadute,Rotazioni
         */
        public void update(){
                if(!falling&&!exploding)
                        snowBall.setFrame(0,1);
                else
                        snowBall.setFrame(0,0);

                if(isAnimated()){
                        // esplosi and caduti stay true only if no cell is still exploding or falling.
                        boolean esplosi=true ,caduti=true;
                        // Explosion phase: advance every cell that is still exploding and not
                        // dead. Once none is left, the cascade starts.
                        if(exploding){
                                for(int i=0;i<NPING;i++){
                                        for(int j=0;j<NPING;j++){
                                                if(pinguini[i][j].isExploding()&&!pinguini[i][j].isDead()){
                                                        pinguini[i][j].updateExplosion();
                                                        esplosi=false;
                                                }
                                        }
                                }
                                if(esplosi){
                                        exploding=false;
                                        falling=true;
                                        cascaPinguini();
                                }
                        }
                        else if(falling){
                                // Fall phase: when no cell is falling, tris runs on the new board
                                // so chains explode again. If there is no new run, resumeLevel
                                // rebases the timer and repaints the time bar.
                                for(int i=0;i<NPING;i++){
                                        for(int j=NPING-1;j>=0;j--){
                                                if(pinguini[i][j].isFalling()){
                                                        caduti=false;
                                                        pinguini[i][j].updateFall();
                                                }
                                        }
                                }
                                if(caduti){
                                        falling = false;
                                        if(tris()) {
                                                exploding=true;
                                        } else
                                                resumeLevel();
                                }
                        }
                        else if(rotating){
                                // Rotation phase: advance the four turning cells. rotating clears
                                // once none of them reports turning.
                                pinguini[xRot-1][yRot-1].updateTurn();
                                pinguini[xRot][yRot-1].updateTurn();
                                pinguini[xRot][yRot].updateTurn();
                                pinguini[xRot-1][yRot].updateTurn();
                                if(pinguini[xRot-1][yRot-1].isTurning()||pinguini[xRot][yRot-1].isTurning()||pinguini[xRot][yRot].isTurning()||pinguini[xRot-1][yRot].isTurning())
                                        ;
                                else{
                                        rotating=false;

                                }


                        }
                }
                else{
                        // Idle with a pending move: a run starts the explosion and ends the move.
                        // Otherwise the opposite rotation turns the block back, toggling mossa to
                        // false, and 3000 ms are charged.
                        if(mossa){
                                if(tris()){
                                        exploding=true;
                                        mossa=false;
                                }
                                else{
                                        if(rightRotating)
                                                lRotate();
                                        else
                                                rRotate();
                                        time+=(3000);
                                        // Rebasing startTime keeps the added 3000 ms in later
                                        // elapsed readings.
                                        startTime=System.currentTimeMillis()-time;
                                }
                        }
                        else if(random(25)==7){//1 probabilita' su 25 di animare l'occhio di un pinguino a caso
                                int xo=random(NPING);
                                int yo=random(NPING);
                                pinguini[xo][yo].occhio();
                        }
                }
                                // Elapsed time advances only when nothing animates and no move
                                // waits, so animations are not charged to the player.
                                if(!isAnimated()&&!mossa) {
                                        time=System.currentTimeMillis()-startTime;
                                }

                                // Both checks run on every update, animated or not, using the time
                                // last measured or charged.
                                if(time>maxTime)	TheGame.gameOver();
                                if(score>=target)	TheGame.nextLevel();

        }

        /**aggiunge punti al punteggio del campo
         */
        public static void addPoints(int punti){score+=punti;}

        /**
         * The ice fill stops short of x 158, so the time bar column there keeps what earlier
         * frames painted. The green cubes are drawn only on the first render, and later frames add
         * only the red elapsed cubes and the fading current one.
         */
        public void renderCampo(Graphics g) {
                g.setColor(GHIACCIO);
                g.fillRect(0, 0, 157, TheGame.screen_height);


                if(primoRender){
                        g.setColor(0,255,0);
                        for(int z=0;z<26;z++){
                                // Cube z sits at y = z*8, so the 26 cubes span 208 pixels.
                                g.fillRect(158,(z<<3)+2,16,4);
                                g.drawImage(cubetto,176,z<<3,Graphics.TOP|Graphics.RIGHT);
                        }
                        primoRender=false;
                }


                // Snowballs mark the inner grid points 1..NPING-1, the same points the cursor can
                // take, spaced 20 px across and 21 px down. The rotation centre gets frame 0 while
                // a turn runs or a move waits.
                for(int l = 1; l<NPING; l++)
                        for(int k = 1; k<NPING; k++)
                                if((rotating||mossa)&&l==xRot&&k==yRot)
                                {
                                        snowBall.setFrame(0,0);
                                        //evidenzia il centro di rotazione
                                        snowBall.render(g, 5+xRot*20,35+yRot*21);
                                        snowBall.setFrame(0,1);
                                }
                                else
                                        snowBall.render(g, 5+l*20,35+k*21);




                // Each column is drawn from the bottom row upward.
                for(int i=0;i<NPING;i++)
                        for(int j=NPING-1;j>=0;j--)
                                pinguini[i][j].render(g,i,j);

                // Restores a full-screen clip before the HUD is drawn.
                g.setClip(0,0,TheGame.screen_width,TheGame.screen_height);


                // Index of the cube currently being used up. With tempoCubo 2307 and time 5000,
                // barra is 2, so cubes 0 and 1 are red.
                int barra=(int)(time/tempoCubo);

                g.setColor(255,0,0);
                for(int z=0;z<barra;z++){
                        g.fillRect(158,(z<<3)+2,16,4);
                }

                // The used share of the current cube, scaled to 0..255, fades that cube from green
                // to red. For example, 255*(5000-4614)/2307 gives 42, so the colour is (42,213,0).
                int amount=(int)(255*(time-(barra*tempoCubo))/tempoCubo);
                g.setColor(amount,255-amount,0);
                g.fillRect(158,(barra<<3)+2,16,4);

                g.drawImage(cursor, 9+xCur*20, 38+yCur*21, Graphics.TOP|Graphics.LEFT);

                g.drawImage(border, 0, 0, Graphics.TOP|Graphics.LEFT);

                //BARRA PUNTEGGIO
                g.setColor(0);g.fillRect(109,15,43,4);
                // Half the target is the colour midpoint: red to yellow up to there, then yellow
                // to green. With target 100, score 25 gives (255,127,0) and score 75 gives
                // (128,255,0). The bar is score*43/target pixels wide, and target must be
                // non-zero.
                if(score<(target>>1))
                        g.setColor(255,510*score/target,0);
                else
                        g.setColor(255-510*(score-(target>>1))/target,255,0);
                g.fillRect(109,15,score*43/target,4);


        //TESTI
                TheGame.renderText(g, TheOptions.st[TheOptions.SCORE_ST][TheOptions.lang],14,2);
                // Pads the shown total, the level score plus TheGame.totalScore, to five digits:
                // 42 becomes 00042, while totals of 10000 or more get no padding.
                String zeri="";
                int totalScore= score+TheGame.totalScore;
                if(totalScore<10000)
                {
                        zeri+="0";
                        if(totalScore<1000)
                        {
                                zeri+="0";
                                if(totalScore<100)
                                {
                                        zeri+="0";
                                        if(totalScore<10)
                                                zeri+="0";
                                }
                        }
                }
                TheGame.renderText(g,zeri+totalScore,14,12);


                TheGame.renderText(g,TheOptions.st[TheOptions.LEVEL_ST][TheOptions.lang]+TheGame.level,108,3);

                // PULSANTI
                lBt.render(g,9,195);
                rBt.render(g,109,195);

        }

        /**restituisce vero se e' in corso un'animazione
         */
        public boolean isAnimated(){
                if(rotating||exploding||falling)
                        return true;
                else
                        return false;
        }

        /**distruggi il campo
         */
        public void destroyCampo(){
                // The constructor leaves every cell null and ncolor at 0, so a zero count skips
                // the per-cell destroy calls.
                if(ncolor!=0)
                        for(int i=0;i<NPING;i++)
                                for(int j=0;j<NPING;j++)
                                        pinguini[i][j].destroy();

                // All shared statics are cleared, so a new Campo must be constructed before the
                // board or images are used again.
                pinguini=null;
                border=null;
                lBt=null;lBts=null;
                rBt=null;rBts=null;
                snowBall=null;snowBalls=null;
                spruzzi=null;
                snowBall=null;
                cursor=null;
                cubetto=null;
                blocco=null;
                return;
        }

        /**
         * Returns 0..seed-1 from the remainder of a signed int. For example, nextInt -17 with seed
         * 7 gives -17%7 = -3, and abs turns that into 3. seed must be positive.
         */
        private int random(int seed){
                return (Math.abs(random.nextInt()%seed));
        }
}
