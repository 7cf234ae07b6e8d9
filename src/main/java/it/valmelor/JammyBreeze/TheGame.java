/*
 * Runs the screens of a puzzle game as a state machine driven by its canvas, which calls tick to
 * advance logic, paint to draw the screen picked by state, and inputDown and inputUp on key press
 * and release. Menu choices move state between logo, menu, options, help, credits, level intro,
 * play and game over. The playing field calls the static nextLevel and gameOver to change level
 * settings and state. Level settings and the field's static fields are written to a record store
 * on exit and read back at construction when a save exists. Text is drawn from a vertical bitmap
 * font strip, 12 pixels per glyph.
 */
package it.valmelor.JammyBreeze;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class TheGame
{
	/** Game variables */
	public static final boolean APPLET = true;
	public static final boolean VIBRATION = false;
	private TheCanvas canvas;

	/**
	 * Values of state; paint, tick, inputDown and inputUp each switch on them. INGAME_STATE is
	 * package-visible and the rest are private.
	 */
	private static final int LOGO_STATE = 0;
	private static final int MENU_STATE = 1;
	private static final int OPT_STATE = 2;
	private static final int CRED_STATE = 3;
	private static final int HELP_STATE = 4;
	static final int INGAME_STATE = 5;
	private static final int GAMEOVER_STATE = 6;
	private static final int INTRO_STATE = 7;

	/**
	 * updateLogo moves on once logoTimer exceeds this, so with the timer starting at 0 a logo
	 * stays up for 17 ticks (the check passes on the tick where logoTimer is 16).
	 */
	private final int LOGO_WAIT = 15;
	
	private final int NERO = 0x000000;
	private final int BIANCO = 0xffffff;
	private final int GRIGIO = 0xaaaaaa;

	/**
	 * Indexes into player, passed to playSound; N_SOUNDS sizes the array.
	 */
	private static final int START_SND = 0;
	private static final int LEVEL_SND = 1;
	private static final int GAMEOVER_SND = 2;
	private static final int N_SOUNDS = 3;

	/**
	 * Index of the player last started by playSound, or -1 before any; playSound and destroySounds
	 * stop and deallocate it first.
	 */
	public static int CurrentSnd = -1;

	private static Player[] player;

	/**
	 * 0 when no save was found, 1 and up during play, -1 after gameOver. Any value below 1 makes
	 * the menu skip the continue entry and makes options return to the start entry.
	 */
	public static int level;           // Livello attuale
	/**
	 * These five level settings are passed to campo.init, shown on the intro screen and written to
	 * the save.
	 */
	private static int punti;          // Punti
	private static int secondi;        // Secondi
	private static int colori;         // Colori base
	private static int eschimesi;      // Eschimesi
	private static int blocchi;        // Blocchi

	/**
	 * Public and static so that nextLevel, gameOver and stopGame, called without an instance, can
	 * switch screens.
	 */
	public static int state;
	/**
	 * Highlighted entry: 0..5 in the menu (start, continue, help, options, credits, exit) and 0..3
	 * in options (sound, vibration, language, back).
	 */
	private static int menuSel;
	
	/**
	 * True during the constructor, initGame and Exit; while set, paint skips the menu, intro key
	 * presses are ignored and updateLogo holds on the last logo.
	 */
	private boolean loading = false;                 // Indica se stiamo caricando e quindi dobbiamo disattivare o evitare di fare alcune voci
	
	private static Campo campo;
	
	/**
	 * Sum of Campo.score over finished levels, added by nextLevel and gameOver.
	 */
	public static int totalScore;  

	// Costanti per la gestione delle immagini
	private String[] logoFiles = {
			"/it/valmelor/JammyBreeze/res/images/iwlogo.png",
	};
	private Image[] logos;
	private int logoTimer = 0;
	private int idLogo = 0;
	private static Image fontsPic;
	private Image title;
	private Image back;
	public static int screen_width;
	public static int screen_height;

	private ScrollingBack backGround;
	
	private static int[] fontWidth = { 
		7, 4, 4, 6, 6, 7, 6, 3, 4, 4, 6,
		6, 3, 4, 2, 5, 6, 3, 6, 6, 6, 6,
		6, 6, 6, 6, 2, 3, 6, 5, 6, 5, 7,
		6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 5,
		6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6,
		6, 6, 6, 6, 6, 3, 5, 3, 6, 3, 6,
		6, 6, 6, 6, 5, 6, 6, 2, 3, 6, 2,
		6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6,
		6, 6, 6, 4, 7, 3, 5, 7};
	
	// fontWidth stores the width of every char in the font table according to its ascii code, starting from ascii 32 (space)

	public TheGame(TheCanvas theCanvas)
	{
		// Set first so that a paint or tick arriving during construction does not leave the logo
		// or draw the menu before images, sounds and the save are ready.
		loading = true;
		state = LOGO_STATE;
		canvas = theCanvas;
		screen_width = theCanvas.getWidth();
		screen_height = theCanvas.getHeight();
		logos = new Image[logoFiles.length];		
		try
		{
			// A failed load leaves the remaining logo entries null.
			for (int i = 0; i < logoFiles.length; i++)
			{
				logos[i] = Image.createImage(logoFiles[i]);
			}
		}
		catch (IOException e)
		{
			System.out.println("Errore nel caricare i loghi");
			System.out.println(e.getMessage());
		}
		try
		{
			// All three images share one try, so a failure leaves the later ones null.
			fontsPic = Image.createImage("/it/valmelor/JammyBreeze/res/images/fonts.png");
			title = Image.createImage("/it/valmelor/JammyBreeze/res/images/title.png");
			back = Image.createImage("/it/valmelor/JammyBreeze/res/images/back.png");
		}
		catch (IOException e)
		{
			System.out.println("Errore nel caricare le immagini");
			System.out.println(e.getMessage());
		}			
		// Players must exist before initGame, nextLevel or gameOver call playSound.
		loadSounds();
		campo = new Campo();
		backGround = new ScrollingBack(back, 2, 2, 1);
		// A found save is restored and continue is preselected; otherwise level 0 hides continue
		// and start is preselected.
		if (isSaveGamePresent()) {
			loadGame();
			menuSel = 1;
		}
		else {
			level = 0;
			menuSel = 0;
		}
		loading = false;
	}

	/**
	 * Deletes any earlier store, then writes a fresh save only when level is above 0, so no game
	 * (0) or a finished game (-1) leaves no save. Resources are released before the canvas is told
	 * to exit.
	 */
	private void Exit()
	{
		loading = true;
		// Removing the whole store first means saveGame creates a new store and writes its single
		// record there.
		if (isSaveGamePresent()) deleteSaveGame();
		if (level > 0) saveGame();
		fontsPic = null;
		title = null;
		campo.destroyCampo();
		backGround.destroy();
		destroySounds();
		System.gc();
		loading = false;
		canvas.Exit();	
	}
	
	public void paint(Graphics g)
	{
		switch (state)
		{
		case LOGO_STATE:
			renderLogo(g);
			break;
		case MENU_STATE:
			// Skipped while loading, e.g. while Exit is tearing down images and the field.
			if (!loading) renderMenu(g);
			break;
		case OPT_STATE:
			renderOptions(g);
			break;
		case CRED_STATE:
			renderCredits(g);
			break;
		case HELP_STATE:
			renderHelp(g);
			break;
		case INGAME_STATE:
			campo.renderCampo(g);
			break;
		case GAMEOVER_STATE:
			renderGameOver(g);
			break;
		case INTRO_STATE:
			renderIntro(g);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Key codes -6 and -7 are reported to campo as buttons 1 and 2, pressed here and released in
	 * inputUp. The menu treats -6 as select and -7 as exit, matching the labels drawn beside the
	 * left and right button icons.
	 */
	public void inputDown(int key, int action)
	{
		if (key == -6)
			campo.setButton(1, true);
		else if (key == -7)
			campo.setButton(2, true);
		switch (state)
		{
		case MENU_STATE:
			// In the menu KEY_NUM0 acts on press and every other key on release in
			// inputUp; the two checks must stay complementary so no key acts twice.
			if (key == Canvas.KEY_NUM0) {
				inputMenu(key, action);
			}
			break;
		// Play reacts on press, so cursor moves and rotations follow the key without waiting for
		// release.
		case INGAME_STATE:
			inputGame(key, action);
			break;
		// Any key press leaves the intro and starts the level prepared by initGame or nextLevel.
		case INTRO_STATE:
			if (!loading) {
				state = INGAME_STATE;
				campo.startLevel();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Menus and the info screens act on release; any released key closes credits, help and game
	 * over.
	 */
	public void inputUp(int key, int action)
	{
		if (key == -6)
			campo.setButton(1, false);
		else if (key == -7)
			campo.setButton(2, false);
		switch (state)
		{
		case MENU_STATE:
			if (key != Canvas.KEY_NUM0) {
				inputMenu(key, action);
			}
			break;
		case OPT_STATE:
			inputOptions(key, action);
			break;
		case CRED_STATE:
			state = MENU_STATE;
			break;
		case HELP_STATE:
			state = MENU_STATE;
			break;
		case GAMEOVER_STATE:
			// Continue is unavailable once gameOver sets level to -1, so the highlight moves back
			// to start.
			if (menuSel == 1) menuSel = 0;
			state = MENU_STATE;
			break;
		default:
			break;
		}
	}

	/**
	 * First-level settings: 4 colours, 60 seconds, 500 points required, no eskimos or blocks.
	 * inputMenu sets INTRO_STATE before calling this, so the intro shows its loading line until
	 * loading clears.
	 */
	public void initGame() {
		loading = true;
		colori = 4;         // Colori base
		secondi = 60;       // Secondi
		punti = 500;        // Punti
		eschimesi = 0;      // Eschimesi
		blocchi = 0;        // Blocchi
		level = 1;          // Primo livello
		totalScore = 0;
		campo.init(colori, secondi, punti, eschimesi, blocchi);
		playSound(START_SND);
		loading = false;
	}
	
	/**
	 * The field keeps its state, so continue can pick it up with campo.resumeLevel.
	 */
	public static void stopGame() {
		menuSel = 1;
		state = MENU_STATE;
	}
	
	/**
	 * Derives the next level's settings from level after the increment and from the previous
	 * values. From level 1: level 2 gets 700 points and 5 colours; levels 3..5 get level-2
	 * eskimos, 6 colours and level*300 points (e.g. 900 at level 3). Levels 6..8 add level-5
	 * blocks (level 6: 4 eskimos, 1 block, 1800 points). From level 9 the later assignment gives
	 * level*100 points and secondi is 420/level (level 10: 1000 points, 42 seconds).
	 */
	public static void nextLevel() {
		level++;
		// The finished level's score is added before campo.init prepares the next one.
		totalScore += Campo.score;
		if (level <= 2) {
			punti += 200;
			colori = 5;
		}
		else if (level <= 5) {
			eschimesi = level-2;
			colori = 6;
			punti = level * 300;
		} 
		else if (level <= 8) {
			eschimesi = level-2;
			blocchi = level-5;
			punti = level * 300;
		}
		else {
			eschimesi = level-2;
			blocchi = level-5;
			punti = level * 300;
			secondi = 420 / level;
			punti = level * 100;
		}
		// The intro shows the new settings; a key press then calls campo.startLevel.
		state = INTRO_STATE;
		campo.init(colori, secondi, punti, eschimesi, blocchi);
		playSound(LEVEL_SND);
	}
	
	public static void gameOver()
	{
		// -1 stops Exit from saving and makes the menu skip continue.
		level = -1;
		totalScore += Campo.score;
		state = GAMEOVER_STATE;
		playSound(GAMEOVER_SND);
	}

	public void tick()
	{
		switch (state)
		{
		// Only the logo, help and play screens have per-tick logic; the others change only on
		// input.
		case LOGO_STATE:
			updateLogo();
			break;
		case HELP_STATE:
			updateHelp();
			break;
		case INGAME_STATE:
			campo.update();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates and realizes one MIDI player per sound. An IOException or MediaException at any step
	 * ends loading silently and leaves later entries null.
	 */
	private void loadSounds() {
		player = new Player[N_SOUNDS];
		try {
			InputStream is = this.getClass().getResourceAsStream("/it/valmelor/JammyBreeze/res/sounds/intro.mid");
			player[START_SND] = Manager.createPlayer(is, "audio/midi");
			is = this.getClass().getResourceAsStream("/it/valmelor/JammyBreeze/res/sounds/level.mid");
			player[LEVEL_SND] = Manager.createPlayer(is, "audio/midi");
			is = this.getClass().getResourceAsStream("/it/valmelor/JammyBreeze/res/sounds/over.mid");
			player[GAMEOVER_SND] = Manager.createPlayer(is, "audio/midi");
			for (int i=0; i<player.length; i++)
				player[i].realize();
		} catch (IOException e) {
		} catch (MediaException e) {
		}
	}
	
	/**
	 * Does nothing while sound is off. Otherwise the previous player is stopped and deallocated,
	 * so only one sound plays at a time.
	 */
	public static void playSound(int sound) {
		if (TheOptions.bSoundOn) {
			try {
				if (CurrentSnd != -1)
				{
					player[CurrentSnd].stop();
					player[CurrentSnd].deallocate();
				}
				// Set before prefetch, so even if starting fails, the next call still stops this
				// player.
				CurrentSnd = sound;
				player[sound].prefetch();
				player[sound].start();
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Any exception skips the remaining closes, but player is cleared in every case.
	 */
	private void destroySounds() {
		try
		{
			if (CurrentSnd != -1)
			{
				player[CurrentSnd].stop();
				player[CurrentSnd].deallocate();
			}
			for (int i=0; i<player.length; i++) {
				player[i].close();
			}
		} catch (Exception ex)
		{
		}
		player = null;
	}

	public void vibrate() {
		boolean bVibraOn = TheOptions.bVibraOn;
	}

	/**
	 * Reads the record with the highest ID, which is the single record saveGame writes. Fields
	 * must be read in exactly saveGame's order and widths, followed by NPING×NPING cells, row by
	 * row, each a short colour, an int position and a boolean animation flag. prepareSavedLevel
	 * then receives the restored level settings.
	 */
	private void loadGame() {
		RecordStore store = null;
		try {
			int id;
			store = RecordStore.openRecordStore("SaveGame", false);
			// The next ID minus one is the last record added.
			id = store.getNextRecordID()-1;
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(id));
			DataInputStream in = new DataInputStream(bais);
			try
			{
				level = in.readInt();                        // Livello
				punti = in.readInt();                        // Punti
				secondi = in.readInt();                      // Secondi
				colori = in.readInt();                       // Colori base
				totalScore = in.readInt();                   // Punteggio totale
				Campo.xCur = in.readShort();                 // Coordinata X del cursore
				Campo.yCur = in.readShort();                 // Coordinata Y del cursore
				Campo.score = in.readInt();                  // Punteggio del livello
				Campo.time = in.readLong();                  // Tempo di gioco
				Campo.rotating = in.readBoolean();           // I pinguini stanno ruotando?
				Campo.exploding = in.readBoolean();          // I pinguini stanno esplodendo?
				Campo.falling = in.readBoolean();            // I pinguini stanno cadendo?
			    Campo.rightRotating = in.readBoolean();		 // Verso della rotazione
			    Campo.xRot = in.readShort();        		 // Coordinata X della rotazione
			    Campo.yRot = in.readShort();        		 // Coordinata Y della rotazione
			    Campo.mossa = in.readBoolean();        		 // E' stata chiesta una mossa?
				for (int i=0; i<Campo.NPING; i++) {
					for (int j=0; j<Campo.NPING; j++) {
						int colour = in.readShort();			// Colore penguino
						int currentPos = in.readInt();			// Posizione attuale penguino
						boolean isAnimated = in.readBoolean();	// Penguino e' animato?
						Campo.putPinguino(i, j, colour, isAnimated, currentPos);
					}
				}
				Campo.prepareSavedLevel(punti, secondi, colori);
			}
			catch (java.io.IOException ex1) {}
			in.close();
			bais.close();
		}
		catch (javax.microedition.rms.RecordStoreException ex2) {}
		catch (Exception ex) {}
		finally {
			// Closed here so that a missing record does not leave the store open.
			try { if (store != null) store.closeRecordStore(); } catch (RecordStoreException ex) {}
		}
	}

	/**
	 * Deletes the last record if any, then serializes. The header is five ints (20 bytes), two
	 * shorts (4), an int (4), a long (8), four booleans (4), two shorts (4) and a boolean (1), 45
	 * bytes in all, followed by 7 bytes per grid cell. Any change here must be mirrored in
	 * loadGame.
	 */
	private void saveGame() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("SaveGame", true);
			if (store.getNumRecords() > 0) {
				int id = store.getNextRecordID()-1;
				store.deleteRecord(id);				
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			try
			{
				out.writeInt(level);                         // Livello
				out.writeInt(punti);                         // Punti
				out.writeInt(secondi);                       // Secondi
				out.writeInt(colori);                        // Colori base
				out.writeInt(totalScore);                    // Punteggio totale
				// writeShort keeps the low 16 bits and readShort sign-extends them, so coordinates
				// round-trip only within -32768..32767.
				out.writeShort(Campo.xCur);                  // Coordinata X del cursore
				out.writeShort(Campo.yCur);                  // Coordinata Y del cursore
				out.writeInt(Campo.score);                   // Punteggio del livello
				out.writeLong(Campo.time);                   // Tempo di gioco
				out.writeBoolean(Campo.rotating);            // I pinguini stanno ruotando?
				out.writeBoolean(Campo.exploding);           // I pinguini stanno esplodendo?
				out.writeBoolean(Campo.falling);             // I pinguini stanno cadendo?
			    out.writeBoolean(Campo.rightRotating);		 // Verso della rotazione
			    out.writeShort(Campo.xRot);         		 // Coordinata X della rotazione
			    out.writeShort(Campo.yRot);         		 // Coordinata Y della rotazione
			    out.writeBoolean(Campo.mossa);       		 // E' stata chiesta una mossa?
				for (int i=0; i<Campo.NPING; i++) {
					for (int j=0; j<Campo.NPING; j++) {
						out.writeShort(Campo.getPinguino(i, j).getColour());
						out.writeInt(Campo.getPinguino(i, j).getCurrentPos());
						out.writeBoolean(Campo.getPinguino(i, j).isAnimated());
					}
				}
			}
			catch (java.io.IOException ex1) {}
			// The record holds whatever was written before any write error was swallowed.
			byte[] buffer = baos.toByteArray();
			store.addRecord(buffer, 0, buffer.length);
			out.close();
			baos.close();
		}
		catch (Exception e) {}
		finally {
			// Closed here so that a failed delete or add does not leave the store open, which
			// would stop deleteSaveGame from removing it.
			try { if (store != null) store.closeRecordStore(); } catch (RecordStoreException ex) {}
		}
	}

	/**
	 * Removes the whole store; errors such as a missing store are ignored.
	 */
	private void deleteSaveGame() {
		try {
			RecordStore.deleteRecordStore("SaveGame");
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Opening without create fails with RecordStoreNotFoundException when no save exists. Any
	 * other RecordStoreException also leaves the result false.
	 */
	private boolean isSaveGamePresent() {
		boolean retVal = false;
		try {
			RecordStore store = RecordStore.openRecordStore("SaveGame", false);
			store.closeRecordStore();
			retVal = true;
		} catch (RecordStoreNotFoundException ex) {
			retVal = false;
		} catch (RecordStoreException ex2) {
		}
		return retVal;
	}
	
	/**
	 * Draws the current logo centred on white.
	 */
	private void renderLogo(Graphics g)
	{
		g.setColor(BIANCO);
		g.fillRect(0, 0, screen_width, screen_height);
		g.drawImage(logos[idLogo], screen_width / 2 - logos[idLogo].getWidth() / 2, screen_height / 2 - logos[idLogo].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Entries sit 12 pixels apart from y 101. The 11-pixel highlight bar at 100+12*menuSel covers
	 * one entry, e.g. 124..134 for help. The background advances once per paint, so its scrolling
	 * follows the repaint rate. Any exception abandons the rest of the frame.
	 */
	private void renderMenu(Graphics g)
	{
		try {
			backGround.render(g);
			backGround.update();
			g.drawImage(title, screen_width / 2 - title.getWidth() / 2, 20, Graphics.TOP | Graphics.LEFT);
			g.setColor(GRIGIO);  
			g.fillRect(20, 100+(menuSel*12), screen_width-40, 11);
			renderStringInCenter(g, TheOptions.st[TheOptions.STARTGAME_ST][TheOptions.lang], 101);
			renderStringInCenter(g, TheOptions.st[TheOptions.CONTINUE_ST][TheOptions.lang], 113);
			renderStringInCenter(g, TheOptions.st[TheOptions.HELP_ST][TheOptions.lang], 125);
			renderStringInCenter(g, TheOptions.st[TheOptions.OPTIONS_ST][TheOptions.lang], 137);
			renderStringInCenter(g, TheOptions.st[TheOptions.CREDITS_ST][TheOptions.lang], 149);
			renderStringInCenter(g, TheOptions.st[TheOptions.EXIT_ST][TheOptions.lang], 161);
			// Button icons at x 9 and 119 and labels centred at x 33 and 143 are fixed positions,
			// not derived from the screen width.
			Campo.lBt.render(g, 9, screen_height-13);
			Campo.rBt.render(g, 119, screen_height-13);
			renderStringCentred(g, TheOptions.st[TheOptions.SELECT_ST][TheOptions.lang], 33, screen_height-11);
			renderStringCentred(g, TheOptions.st[TheOptions.EXIT_ST][TheOptions.lang], 143, screen_height-11);
		}
		catch (Exception e) {}
	}
	
	private void renderOptions(Graphics g) {
		backGround.render(g);
		backGround.update();
		g.drawImage(title, screen_width / 2 - title.getWidth() / 2, 20, Graphics.TOP | Graphics.LEFT);
		g.setColor(GRIGIO);  
		// Entries sit at y 130, 142, 154 and 166, so a bar at 129+12*menuSel lines up with option
		// menuSel.
		g.fillRect(20, 129+(menuSel*12), screen_width-40, 11);
		renderStringInCenter(g, TheOptions.st[TheOptions.OPTIONS_ST][TheOptions.lang], 101);
		if (TheOptions.bSoundOn) 
			renderStringInCenter(g, TheOptions.st[TheOptions.SOUNDON_ST][TheOptions.lang], 130);
		else
			renderStringInCenter(g, TheOptions.st[TheOptions.SOUNDOFF_ST][TheOptions.lang], 130);
		if (TheOptions.bVibraOn)
			renderStringInCenter(g, TheOptions.st[TheOptions.VIBRAON_ST][TheOptions.lang], 142);
		else
			renderStringInCenter(g, TheOptions.st[TheOptions.VIBRAOFF_ST][TheOptions.lang], 142);
		// Indexed by lang, which inputOptions cycles through 0..3.
		renderStringInCenter(g, TheOptions.LANG_STRING[TheOptions.lang], 154);
		renderStringInCenter(g, TheOptions.st[TheOptions.BACK_ST][TheOptions.lang], 166);
		Campo.lBt.render(g, 9, screen_height-13);
		Campo.rBt.render(g, 119, screen_height-13);
		renderStringCentred(g, TheOptions.st[TheOptions.SELECT_ST][TheOptions.lang], 33, screen_height-11);
		renderStringCentred(g, TheOptions.st[TheOptions.BACK_ST][TheOptions.lang], 143, screen_height-11);
	}
	
	private void renderCredits(Graphics g)
	{
		g.setColor(NERO);
		g.fillRect(0, 0, screen_width, screen_height);
		// Italian role headings when lang is ITALIAN, English for every other language; each
		// heading is followed 10 pixels lower by a name.
		switch (TheOptions.lang) {
		case TheOptions.ITALIAN:
			renderStringInCenter(g, "Programmazione", 50);	
			renderStringInCenter(g, "Grafica", 80);		
			renderStringInCenter(g, "Musica e sonoro", 110);		
			renderStringInCenter(g, "Capo progetto", 140);	
			break;
		default:
			renderStringInCenter(g, "Programming", 50);	
			renderStringInCenter(g, "Graphics", 80);		
			renderStringInCenter(g, "Music and sound", 110);		
			renderStringInCenter(g, "Project Manager", 140);	
			break;
		}
		renderStringInCenter(g, "Jammy Breeze", 20);	
		renderStringInCenter(g, "Marco Bianchi", 60);	
		renderStringInCenter(g, "Paolo Rossi", 90);	
		renderStringInCenter(g, "Sara Conti", 120);	
		renderStringInCenter(g, "Giorgio Neri", 150);		
        Campo.rBt.render(g, 119, screen_height-13);
        renderStringCentred(g, TheOptions.st[TheOptions.BACK_ST][TheOptions.lang], 143, screen_height-11);
	}
	
	private void renderHelp(Graphics g)
	{
		g.setColor(NERO);
		g.fillRect(0, 0, screen_width, screen_height);
		switch (TheOptions.lang) {
		case TheOptions.ITALIAN:
			// Line breaks are written by hand with \n because renderText does not wrap; each \n
			// moves down 12 pixels.
			renderText(g, "Jammy Breeze  -  Istruzioni\n\nScegliere un pallino di neve\nspostando il cursore con i\ntasti direzionali. Con i due\nsoftkey ruotare i pinguini\nintorno al pallino scelto. Il\nsoftkey sinistro fa ruotare in\nsenso antiorario mentre quello\ndestro in senso orario. Fare\npiu' tris possibili. Gli eschimesi\npossono ruotare ma non\nsparire, mentre i blocchi di\nghiaccio non si possono\nnemmeno ruotare.", 5, 5);
			break;	
		default:
			renderText(g, "Jammy Breeze - Instructions\n\nChoose a snow ball moving\nthe cursor with the directional\nkeys. With the two softkeys\nrotate the penguins around\nthe chosen snow ball. The left\nsoftkey rotates counterclock-\nwise and the right one rotates\nclockwise. Make as many\nas possible tris of the same\ncolor. The Eskimos can turn\nbut not disappear and the ice\nblocks can't even turn.\n", 5, 5);
			break;	
		}
		Campo.rBt.render(g, 119, screen_height-13);
        renderStringCentred(g, TheOptions.st[TheOptions.BACK_ST][TheOptions.lang], 143, screen_height-11);
	}
	
	private void renderGameOver(Graphics g)
	{
		g.setColor(NERO);
		g.fillRect(0, 0, screen_width, screen_height);
		renderStringInCenter(g, "GAME OVER", 80);	
		renderStringInCenter(g, TheOptions.st[TheOptions.CURRENT_SCORE_ST][TheOptions.lang]+totalScore, 100);
		renderStringInCenter(g, TheOptions.st[TheOptions.ANYKEY_ST][TheOptions.lang], 180);
	}
	
	private void renderIntro(Graphics g)
	{
		g.setColor(NERO);
		g.fillRect(0, 0, screen_width, screen_height);
		// Shows 1 while level is still 0.
		if (level != 0)
			renderStringInCenter(g, TheOptions.st[TheOptions.WELCOME_ST][TheOptions.lang]+level, 50);	
		else
			renderStringInCenter(g, TheOptions.st[TheOptions.WELCOME_ST][TheOptions.lang]+"1", 50);	
		renderStringInCenter(g, TheOptions.st[TheOptions.COLOURS_ST][TheOptions.lang]+colori, 65);
		renderStringInCenter(g, TheOptions.st[TheOptions.TIME_ST][TheOptions.lang]+secondi+TheOptions.st[TheOptions.SECONDS_ST][TheOptions.lang], 80);
		renderStringInCenter(g, TheOptions.st[TheOptions.REQ_POINTS_ST][TheOptions.lang]+punti, 95);
		renderStringInCenter(g, TheOptions.st[TheOptions.ESCHIMESI_ST][TheOptions.lang]+eschimesi, 110);
		renderStringInCenter(g, TheOptions.st[TheOptions.ICE_ST][TheOptions.lang]+blocchi, 125);
		renderStringInCenter(g, TheOptions.st[TheOptions.CURRENT_SCORE_ST][TheOptions.lang]+totalScore, 140);
		// Target is totalScore plus the points this level requires, e.g. 1200 plus 900 gives 2100.
		renderStringInCenter(g, TheOptions.st[TheOptions.TARGET_SCORE_ST][TheOptions.lang]+(totalScore+punti), 155);
		// The loading line appears while initGame is running; afterwards the prompt asks for a
		// key, which inputDown turns into the start of play.
		if (loading)
			renderStringInCenter(g, TheOptions.st[TheOptions.LOADING_ST][TheOptions.lang], 180);
		else
			renderStringInCenter(g, TheOptions.st[TheOptions.ANYKEY_ST][TheOptions.lang], 180);
	}

	/**
	 * Glyph index is the character code minus 32. The font image is drawn shifted up by 12 pixels
	 * per index and clipped to an 8×12 box, so only that glyph's row shows, e.g. code 33 gives
	 * index 1 and an image offset of -12. The pen then advances by that glyph's fontWidth. The
	 * table has 96 entries, so characters other than \n must be codes 32..127. The clip is reset
	 * to the full screen at the end, not to the caller's clip.
	 */
	public static void renderText(Graphics g, String txt, int x, int y) {
		int xpos = x, ypos = y;
		for (int i=0; i<txt.length(); i++) {
			char car = txt.charAt(i);
			if (car != '\n') {
				int which = car-33+1;
				// Questo clip serve per evitare di renderizzare piĂ¹ caratteri
				// di quelli necessari e quindi sprecare una fracca di CPU...
				g.setClip(xpos, ypos, 8, 12);
				g.drawImage(fontsPic, xpos, ypos-(which*12), Graphics.TOP | Graphics.LEFT); 
				xpos += fontWidth[which];
			}
			else {
				ypos += 12;
				xpos = x;
			}
		}
		// Restore del clipping
		g.setClip(0, 0, screen_width, screen_height);
	}

	// Renders a string in the center of the screen at a given Y coordinate.
	public void renderStringInCenter(Graphics g, String st, int y) {
		// Sums glyph widths and starts at half the screen width minus half that sum, e.g. a
		// 40-pixel string on a 128-pixel screen starts at x 44. The string must not contain \n,
		// which has no width entry.
		int len = 0;
		for (int i=0; i<st.length(); i++) {
			len += fontWidth[st.charAt(i)-33+1];
		}
		renderText(g, st, ((screen_width >> 1)-(len >> 1)), y);
	}
	
	// Renders a string in a given point with a given Y coordinate.
	public void renderStringCentred(Graphics g, String st, int center, int y) {
		// Same width sum, centred on a given x: a 30-pixel label centred at 33 starts at x 18.
		int len = 0;
		for (int i=0; i<st.length(); i++) {
			len += fontWidth[st.charAt(i)-33+1];
		}
		renderText(g, st, center-(len >> 1), y);
	}
	
	private void updateLogo() {
		// With one logo file this first branch never runs. The last logo waits for its timer and
		// for loading to clear, then frees the logo images and opens the menu on that tick.
		if (idLogo < logoFiles.length-1)
		{
			if (logoTimer > LOGO_WAIT)
			{
				logoTimer = 0;
				idLogo++;
			}
			logoTimer++;
		}
		else if (idLogo == logoFiles.length-1)
		{
			if (logoTimer > LOGO_WAIT)
			{
				if (!loading) {
					for (int i=0; i<logoFiles.length; i++) {
						logos[i] = null;
					}
					System.gc();
					state = MENU_STATE;
				}
			}
			logoTimer++;
		}
	}

	private void updateHelp()
	{

	}

	/**
	 * Arrow actions move the field's cursor; rotation goes right on -7, FIRE or 3 and left on -6
	 * or 1.
	 */
	private void inputGame(int key, int action)
	{
		if (key == Canvas.KEY_NUM0) {
			TheGame.stopGame();
		}
		if (action == Canvas.UP)
			campo.su();
		if (action == Canvas.DOWN)
			campo.giu();
		if (action == Canvas.LEFT)
			campo.sinistra();
		if (action == Canvas.RIGHT)
			campo.destra();
		// Rotation is refused while pieces are animating or a move is already pending in
		// Campo.mossa.
		if ((key == -7 || action == Canvas.FIRE || key == Canvas.KEY_NUM3) && !campo.isAnimated() && !Campo.mossa)
			campo.rRotate();
		if ((key == -6 || key == Canvas.KEY_NUM1) && !campo.isAnimated() && !Campo.mossa)
			campo.lRotate();
	}

	/**
	 * Arrows move within 0..3 and stop at the ends. Select (-6 or FIRE) toggles sound or
	 * vibration, cycles the language 0→1→2→3→0, or on back does the same as -7/0: save the
	 * options, then return to the menu with continue highlighted if a level is in progress, or
	 * start otherwise.
	 */
	private void inputOptions(int key, int action) {
		if (action == Canvas.DOWN) {
			if (menuSel < 3)
				menuSel++;
		}
		else if (action == Canvas.UP) {
			if (menuSel > 0)
				menuSel--;
		}
		if (key == -6 || action == Canvas.FIRE) {
			switch (menuSel) {
			case 0: 
				TheOptions.bSoundOn = !TheOptions.bSoundOn; 
				break;
			case 1: 
				TheOptions.bVibraOn = !TheOptions.bVibraOn; 
				break;
			case 2: 
				if (TheOptions.lang < 3)
					TheOptions.lang++;
				else
					TheOptions.lang = 0;
				break;
			case 3:
				canvas.options.Save();
				if (level < 1) menuSel=0; 
				else menuSel = 1;
				state = MENU_STATE;
				break;
			default: break;
			}
		}
		else if (key == -7 || key == Canvas.KEY_NUM0) {
			canvas.options.Save();
			if (level < 1) menuSel=0; 
			else menuSel = 1;
			state = MENU_STATE;
		}
	}

	/**
	 * While level is below 1 the continue entry is skipped: DOWN from 0 jumps to 2 and UP from 2
	 * jumps back to 0. Otherwise the selection moves one step within 0..5.
	 */
	private void inputMenu(int key, int action)
	{
		if (action == Canvas.DOWN) {
			if (menuSel < 5) {
				if (level < 1 && menuSel == 0) menuSel=2;
				else menuSel++;
			}
		}
		else if (action == Canvas.UP) {
			if (menuSel > 0) {
				if (level < 1 && menuSel == 2) menuSel=0;
				else menuSel--;
			}
		}
		if (key == -6 || action == Canvas.FIRE) {
			switch (menuSel) {
				case 0: 
					// State is set before initGame so a paint during loading shows the intro with
					// its loading line.
					state = INTRO_STATE;
					initGame();
					break;
				case 1: 
					state = INGAME_STATE;
					campo.resumeLevel();
					break;
				case 2: 
					state = HELP_STATE;
					break;
				case 3:
					// Options open on their first entry; inputOptions sets menuSel again when
					// returning.
					menuSel=0; 
					state = OPT_STATE;
					break;
				case 4: 
					state = CRED_STATE;
					break;
				case 5: 
					Exit();
					break;
				default: break;
				}
		}
		else if (key == -7 || key == Canvas.KEY_NUM0) {
			Exit();
		}
	}
}
