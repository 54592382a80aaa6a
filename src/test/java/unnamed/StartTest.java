package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void newGameLoadsTitleThenStageOne() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(MainDisplay.transition);
        Phone.await("loading done", () -> !MainDisplay.transition);
        assertEquals(5, MainDisplay.state);
        javax.imageio.ImageIO.write(Phone.screen(), "png", new java.io.File("target/title.png"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, MainDisplay.state);
        Thread.sleep(1000);
        javax.imageio.ImageIO.write(Phone.screen(), "png", new java.io.File("target/stage1.png"));
    }
}
