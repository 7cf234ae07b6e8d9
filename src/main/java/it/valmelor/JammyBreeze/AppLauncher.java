/*
 * Replaces any command-line arguments with the game's main class name and starts the MicroEmulator
 * launcher with it.
 */
package it.valmelor.JammyBreeze;

import org.microemu.app.Main;

public class AppLauncher
{
   public AppLauncher()
   {
   }

   public static void main( String[] args )
   {
      args = new String[ 1];
      args[ 0 ] = "it.valmelor.JammyBreeze.TheMain";
      Main.main( args );
   }
}
