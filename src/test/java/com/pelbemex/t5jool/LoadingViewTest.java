/*
 * Checks the text the loading screen shows for a game command. titleFor names the map of the last
 * map or devmap in a semicolon-separated command, falls back to the raw map name when it has no
 * display name, says the game is being joined for connect, and gives a default for null.
 * subtitleFor picks its phrase from the command together with a restart flag.
 */
package com.pelbemex.t5jool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What the loading screen says for a command. */
public class LoadingViewTest {

    @Test
    public void titleNamesTheMapOrTheJoin() {
        assertEquals("Kino der Toten", LoadingView.titleFor("map zombie_theater"));
        assertEquals("Der Riese", LoadingView.titleFor("set x 1; devmap zombie_cod5_factory"));
        // With two map commands the later one, zombie_moon, names the screen.
        assertEquals("Moon", LoadingView.titleFor("devmap zombie_theater;map zombie_moon"));
        assertEquals("mp_nuked", LoadingView.titleFor("map mp_nuked"));
        assertEquals("Joining the game", LoadingView.titleFor("connect host"));
        assertEquals("Black Ops Recomp", LoadingView.titleFor(null));
    }

    @Test
    public void subtitleTellsASaveAConnectAndARestart() {
        // A t5save_continue in the command wins over both connect and the restart flag.
        assertEquals("Loading your saved game", LoadingView.subtitleFor("t5save_continue 1;connect x", true));
        assertEquals("Connecting", LoadingView.subtitleFor("connect x", false));
        assertEquals("Restarting with free memory, then connecting", LoadingView.subtitleFor("connect x", true));
        assertEquals("Restarting with free memory for the next map", LoadingView.subtitleFor("map a", true));
        assertEquals("Starting", LoadingView.subtitleFor(null, false));
    }
}
