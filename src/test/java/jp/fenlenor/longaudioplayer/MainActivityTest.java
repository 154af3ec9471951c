package jp.fenlenor.longaudioplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends PlayerTestBase {
    @Test
    public void firstStartShowsDefaultSkipSizes() {
        start();
        assertEquals("15", text(R.id.textViewSkip));
        assertEquals("60", text(R.id.textViewSlider));
        assertEquals("00:00:00", text(R.id.textViewTime));
    }
}
