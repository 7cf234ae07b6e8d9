/*
 * Holds the game's settings and translated interface text in static fields, and saves the settings
 * to a record store named "Options". Construct an instance first, which allocates the text tables,
 * then call Init. Init loads the saved settings through Load, falls back to English with sound and
 * vibration off, and fills every table row for the four languages. Save writes the three settings
 * as one record that replaces the previous one, and Load reads them back. Other code reads text as
 * st[stringId][lang].
 */
package it.valmelor.JammyBreeze;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class TheOptions
{
	//languages
	public static final int ENGLISH=0, ITALIAN=1, FRENCH=2, SPANISH=3, N_LANG=4;
	
	//strings
	public static final int
		STARTGAME_ST=0 , CONTINUE_ST=1 , OPTIONS_ST=2 , EXIT_ST=3 , CREDITS_ST=4 , WAIT_ST=5 ,
		LEVEL_ST=6 , SOUNDON_ST=7 , VIBRAON_ST=8 , SOUNDOFF_ST=9 , VIBRAOFF_ST=10 , SCORE_ST=11 ,
		HISCORE_ST=12 , ANYKEY_ST=13 , YES_ST=14 , NO_ST=15 , HELP_ST=17 , LOADING_ST=18 ,
		COLOURS_ST=19 , TIME_ST=20 , SECONDS_ST=21 , REQ_POINTS_ST=22 , ESCHIMESI_ST=23 ,
		ICE_ST=24 , CURRENT_SCORE_ST=25 , TARGET_SCORE_ST=26 , WELCOME_ST=27 , BACK_ST=28 ,
		SELECT_ST=29;
		
	/**
	 * Row count for st, one past the highest string id (SELECT_ST = 29).
	 */
	public static final int N_STRINGS=30;
	
	//init-DEFAULT language, sound and vibration
	public static int lang=0;
	/**
	 * These are static, so one copy of each setting is shared by every instance and reader; these
	 * starting values hold until Init or Load changes them.
	 */
	public static boolean bSoundOn=false, bVibraOn=false;
	
	/**
	 * Indexed as [string id][language]; the constructor allocates it and Init fills it, so every
	 * entry is null until Init has run.
	 */
	public static String[][] st;
	
	public static String[] LANG_STRING;
	
	/**
	 * Each construction reallocates both static tables, so text filled by an earlier Init is lost
	 * until Init is called again.
	 */
	public TheOptions()
	{
		st = new String[N_STRINGS][N_LANG];
		LANG_STRING = new String[N_LANG];
	}
	
	public void Init()
	{
		// Load reports false for a missing store or any record store error, so the defaults apply
		// in each of those cases.
		if ( !Load() )
		{
			lang = ENGLISH;
			bSoundOn = false;
			bVibraOn = false;
		}
		
		
		LANG_STRING[ENGLISH] = "English";
		LANG_STRING[ITALIAN] = "Italiano";
		LANG_STRING[FRENCH] = "Francais";
		LANG_STRING[SPANISH] = "Espanol";
		
		
		// Each language block sets the same 29 ids, so changing lang never reaches a null entry
		// for a defined constant; text starting or ending with a space (LEVEL_ST, SECONDS_ST)
		// leaves room for a value joined next to it.
		st[STARTGAME_ST][ENGLISH] = "New Game";
		st[CONTINUE_ST][ENGLISH] = "Continue Game";
		st[OPTIONS_ST][ENGLISH] = "Options";
		st[EXIT_ST][ENGLISH] = "Exit";
		st[BACK_ST][ENGLISH] = "Back";
		st[SELECT_ST][ENGLISH] = "Select";
		st[CREDITS_ST][ENGLISH] = "Credits";
		st[WAIT_ST][ENGLISH] = "Please wait ...";
		st[LEVEL_ST][ENGLISH] = "Level ";
		st[SOUNDON_ST][ENGLISH] = "Sound ON";
		st[SOUNDOFF_ST][ENGLISH] = "Sound OFF";
		st[VIBRAON_ST][ENGLISH] = "Vibration ON";
		st[VIBRAOFF_ST][ENGLISH] = "Vibration OFF";
		st[SCORE_ST][ENGLISH] = "Score";
		st[HISCORE_ST][ENGLISH] = "High Score:";
		st[ANYKEY_ST][ENGLISH] = "Press a key";		
		st[YES_ST][ENGLISH] = "Yes";
		st[NO_ST][ENGLISH] = "No";
		st[HELP_ST][ENGLISH] = "Help";		
		st[LOADING_ST][ENGLISH] = "NOW LOADING";
		st[COLOURS_ST][ENGLISH] = "Number of colours: ";
		st[TIME_ST][ENGLISH] = "Avaivable time: ";
		st[SECONDS_ST][ENGLISH] = " seconds";
		st[REQ_POINTS_ST][ENGLISH] = "Points for this level: ";
		st[ESCHIMESI_ST][ENGLISH] = "Eskimos: ";
		st[ICE_ST][ENGLISH] = "Blocks of ice: ";
		st[CURRENT_SCORE_ST][ENGLISH] = "Your current score: ";
		st[TARGET_SCORE_ST][ENGLISH] = "Target score: ";
		st[WELCOME_ST][ENGLISH] = "Welcome to LEVEL ";

		st[STARTGAME_ST][ITALIAN] = "Nuovo Gioco";
		st[CONTINUE_ST][ITALIAN] = "Continua Gioco";
		st[OPTIONS_ST][ITALIAN] = "Opzioni";
		st[EXIT_ST][ITALIAN] = "Esci";
		st[BACK_ST][ITALIAN] = "Indietro";
		st[SELECT_ST][ITALIAN] = "Selez.";
		st[CREDITS_ST][ITALIAN] = "Crediti";
		st[WAIT_ST][ITALIAN] = "Attendere prego ...";
		st[LEVEL_ST][ITALIAN] = "Livello ";
		st[SOUNDON_ST][ITALIAN] = "Sonoro SI";
		st[SOUNDOFF_ST][ITALIAN] = "Sonoro NO";
		st[VIBRAON_ST][ITALIAN] = "Vibrazione SI";
		st[VIBRAOFF_ST][ITALIAN] = "Vibrazione NO";
		st[SCORE_ST][ITALIAN] = "Punti";
		st[HISCORE_ST][ITALIAN] = "Record:";
		st[ANYKEY_ST][ITALIAN] = "Premi un tasto";
		st[YES_ST][ITALIAN] = "Si";
		st[NO_ST][ITALIAN] = "No";
		st[HELP_ST][ITALIAN] = "Istruzioni";
		st[LOADING_ST][ITALIAN] = "CARICAMENTO IN CORSO";
		st[COLOURS_ST][ITALIAN] = "Numero di colori: ";
		st[TIME_ST][ITALIAN] = "Tempo disponibile: ";
		st[SECONDS_ST][ITALIAN] = " secondi";
		st[REQ_POINTS_ST][ITALIAN] = "Punti per questo livello: ";
		st[ESCHIMESI_ST][ITALIAN] = "Eschimesi: ";
		st[ICE_ST][ITALIAN] = "Blocchi di ghiaccio: ";
		st[CURRENT_SCORE_ST][ITALIAN] = "Punteggio attuale: ";
		st[TARGET_SCORE_ST][ITALIAN] = "Punti da raggiungere: ";
		st[WELCOME_ST][ITALIAN] = "Benvenuti al LIVELLO ";

		st[STARTGAME_ST][FRENCH] = "Commence le jeu";
		st[CONTINUE_ST][FRENCH] = "Reprendre le jeu";
		st[OPTIONS_ST][FRENCH] = "Options";
		st[EXIT_ST][FRENCH] = "Quitter";
		st[BACK_ST][FRENCH] = "Retour";
		st[SELECT_ST][FRENCH] = "Selec.";
		st[CREDITS_ST][FRENCH] = "Credits";
		st[WAIT_ST][FRENCH] = "Attendre SVP";
		st[LEVEL_ST][FRENCH] = "Niveau ";
		st[SOUNDON_ST][FRENCH] = "Sonner OUI";
		st[SOUNDOFF_ST][FRENCH] = "Sonner NO";
		st[VIBRAON_ST][FRENCH] = "Vibration OUI";
		st[VIBRAOFF_ST][FRENCH] = "Vibration NO";
		st[SCORE_ST][FRENCH] = "Points";
		st[HISCORE_ST][FRENCH] = "Meilleur Points:";
		st[ANYKEY_ST][FRENCH] = "Presser un bouton";
		st[YES_ST][FRENCH] = "Oui";
		st[NO_ST][FRENCH] = "No";
		st[HELP_ST][FRENCH] = "Instructions";
		st[LOADING_ST][FRENCH] = "CHARGEMENT";
		st[COLOURS_ST][FRENCH] = "Nombre de couleurs: ";
		st[TIME_ST][FRENCH] = "Temps disponible: ";
		st[SECONDS_ST][FRENCH] = " secondes";
		st[REQ_POINTS_ST][FRENCH] = "Points pour ce niveau: ";
		st[ESCHIMESI_ST][FRENCH] = "Eskimos: ";
		st[ICE_ST][FRENCH] = "Blocs de glace: ";
		st[CURRENT_SCORE_ST][FRENCH] = "Pointage actuel: ";
		st[TARGET_SCORE_ST][FRENCH] = "Pointage a' atteindre: ";
		st[WELCOME_ST][FRENCH] = "Binvenue au NIVEAU ";

		st[STARTGAME_ST][SPANISH] = "Empezar el juego";
		st[CONTINUE_ST][SPANISH] = "Continuar el juego";
		st[OPTIONS_ST][SPANISH] = "Opciones";
		st[EXIT_ST][SPANISH] = "Salida";
		st[BACK_ST][SPANISH] = "Espalda";
		st[SELECT_ST][SPANISH] = "Selez.";
		st[CREDITS_ST][SPANISH] = "Creditos";
		st[WAIT_ST][SPANISH] = "Espera";
		st[LEVEL_ST][SPANISH] = "Nivel ";
		st[SOUNDON_ST][SPANISH] = "Sonido SI";
		st[SOUNDOFF_ST][SPANISH] = "Sonido NO";
		st[VIBRAON_ST][SPANISH] = "Vibracion SI";
		st[VIBRAOFF_ST][SPANISH] = "Vibracion NO";
		st[SCORE_ST][SPANISH] = "Puntos";
		st[HISCORE_ST][SPANISH] = "Record:";
		st[ANYKEY_ST][SPANISH] = "Pulsar una tecla";
		st[YES_ST][SPANISH] = "Si";
		st[NO_ST][SPANISH] = "No";
		st[HELP_ST][SPANISH] = "Ayuda";
		st[LOADING_ST][SPANISH] = "CARGA";
		st[COLOURS_ST][SPANISH] = "Numero de colores: ";
		st[TIME_ST][SPANISH] = "Tiempo disponible: ";
		st[SECONDS_ST][SPANISH] = " segundos";
		st[REQ_POINTS_ST][SPANISH] = "Puntuacion para este nivel: ";
		st[ESCHIMESI_ST][SPANISH] = "Esquimales: ";
		st[ICE_ST][SPANISH] = "Bloques de hielo: ";
		st[CURRENT_SCORE_ST][SPANISH] = "Puntuacion actual: ";
		st[TARGET_SCORE_ST][SPANISH] = "Objetivo de puntuacion: ";
		st[WELCOME_ST][SPANISH] = "Bienvenidos a nivel ";
	}
	
	/**
	 * Keeps at most one record: when one exists, it deletes the record whose id is
	 * getNextRecordID()-1 before adding the new one. Trace: the first save adds id 1 and the next
	 * id becomes 2; the second save deletes 1 and adds 2. The newest record therefore stays at the
	 * next id minus one, which is where Load reads.
	 */
	public void Save ()
	{
		RecordStore myRS = null;
		try 
		{
			// The store is created on the first save, so Save works even before any Load has found
			// a store.
			myRS = RecordStore.openRecordStore ( "Options", true );
			if ( myRS.getNumRecords() > 0 )
			{
				int id = myRS.getNextRecordID()-1;
				myRS.deleteRecord(id);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			try
			{
				// Record layout, 12 bytes: the sound flag as int 1 or 0, the vibration flag as int
				// 1 or 0, then the language id; Load reads them back in the same order.
				if ( bSoundOn==true ) out.writeInt(1);
				else out.writeInt(0);
				if ( bVibraOn==true ) out.writeInt(1);
				else out.writeInt(0);
				out.writeInt( lang );
			} catch ( IOException ioe ){}

			// Store the contents of the ByteArrayOutputStream in the
			// record store.

			byte[] data = baos.toByteArray();			
			myRS.addRecord(data, 0, data.length);
			
			out.close();
			baos.close();
		}
		 catch ( RecordStoreException e) {}
		 catch ( Exception e ) {}
		 finally
		 {
			// Closed here so that a failed delete or add does not leave the store open.
			try { if ( myRS != null ) myRS.closeRecordStore(); } catch ( RecordStoreException e ) {}
		 }
	}
	
	/**
	 * Opens the store without creating it, so a first run throws RecordStoreNotFoundException and
	 * returns false; it reads the record at the next id minus one, the one Save added last.
	 */
	public boolean Load ()
	{
		// Starts false so that every exception path below, not only a missing store, reports
		// failure.
		boolean retVal=false;
		RecordStore myRS = null;
		
		try
		{
			myRS = RecordStore.openRecordStore( "Options", false );
			int id = myRS.getNextRecordID()-1;
			ByteArrayInputStream bais = new ByteArrayInputStream (myRS.getRecord(id));
			DataInputStream in = new DataInputStream(bais);
			try
			{
				int i;
				
				//were sounds on?
				i = in.readInt();
				// Only an exact 1 turns a flag on; 0 or any other stored value reads as off.
				if ( i==1 )
					bSoundOn = true;
				else bSoundOn=false;

				//were vibra on?
				i = in.readInt();
				if ( i==1 )
					bVibraOn = true;
				else bVibraOn=false;

				//reads lang
				lang = in.readInt();

			}catch ( IOException e ) {}
			// Reached even when a read above failed, because that IOException is caught inside;
			// fields read before the failure keep their new values and the call still reports
			// true.
			retVal=true;
			in.close();
			bais.close();			
		} 
		catch(RecordStoreNotFoundException e)
		{
			retVal=false;
		}
		catch ( RecordStoreException rse ) {}
		catch ( Exception e ) {}
		finally
		{
			// Closed here so that a missing record does not leave the store open.
			try { if ( myRS != null ) myRS.closeRecordStore(); } catch ( RecordStoreException e ) {}
		}
		return retVal;
	}
}
