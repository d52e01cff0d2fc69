// Makes the README example's input: a light page, seen at an angle, on a dark ground, as a JPEG.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class MakePage {
    public static void main(String[] args) throws Exception {
        BufferedImage image = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 42, 48));
        g.fillRect(0, 0, 1200, 1600);
        g.setColor(new Color(235, 232, 225));
        // These are the page corners clockwise from top left, the same quad the channel test draws
        // and expects detection to find within 30 px.
        g.fillPolygon(new int[]{260, 1010, 1090, 150}, new int[]{180, 260, 1420, 1330}, 4);
        g.setColor(new Color(60, 60, 60));
        // Thirteen dark bars, one every 60 px from y 420 to 1140, stand for lines of text on the
        // page.
        for (int y = 420; y < 1180; y += 60) g.fillRect(340, y, 560, 14);
        ImageIO.write(image, "jpg", new File(args[0]));
    }
}
