package jp.fenlenor.longaudioplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings, saved positions, history and the play queue. */
public class SavedStateTest extends PlayerTestBase {
    @Test
    public void queuedFileStartsWithItsOwnNameWhenTheCurrentOneCompletes() {
        start();
        pick(audio(41, 10_000));
        click(R.id.buttonPlay);
        pick(audio(42, 60_000));
        assertEquals("41", text(R.id.textViewFileName));

        advance(11_000);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        assertEquals("42", text(R.id.textViewFileName));
    }
}
