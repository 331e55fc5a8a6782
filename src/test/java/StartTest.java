/*
 * Boots the program and checks that the loading bar fills from bottom to top over a few ticks
 * before screen 41 shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingBarFillsThenTheMapShows() throws Exception {
        Phone.boot(true);
        // The bar spans from 30 rows above the centre row 160 down to 53 rows below it.
        int barTop = 160 - 30;
        int barBottom = 160 + 54 - 1;
        Phone.tick(1);
        assertEquals(0x2F1F0F, Phone.pixel(120, barBottom));
        assertEquals(0xD0E0F0, Phone.pixel(120, barTop));

        Phone.tick(2);
        assertEquals(0x2F1F0F, Phone.pixel(120, barTop));

        Phone.tick(2);
        assertEquals(41, Phone.canvas.screen);
        assertTrue(Phone.pixel(120, 10) != 0x2F1F0F);
    }
}
