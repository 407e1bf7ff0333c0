/*
 * Part of the lab-server stand-in (see LabServer): a plain stand-in for the ad server that
 * GuideActivity reads at http://live.adserver.example/ad/focus. The JVM's http.proxyHost and
 * http.proxyPort point that host at this server, which answers the proxied requests by their path:
 * /ad/focus gives the JSON array of {"img","url"} entries, and /ad/img/{n}.png the images it lists,
 * solid placeholder PNGs made here at start.
 */
package labserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class AdRoutes {
	static final String HOST = "http://live.adserver.example";
	/** One ad per colour. */
	private static final Color[] COLORS = { new Color(0x2E7D32), new Color(0x1565C0) };

	static void register(LabServer s) throws IOException {
		byte[][] images = new byte[COLORS.length][];
		for (int i = 0; i < images.length; i++) {
			images[i] = png(COLORS[i]);
		}
		s.open("GET", "/ad/focus", req -> {
			JSONArray ads = new JSONArray();
			for (int i = 0; i < images.length; i++) {
				ads.put(new JSONObject().put("img", HOST + "/ad/img/" + (i + 1) + ".png")
						.put("url", HOST + "/kit/room/" + (i + 1)));
			}
			return LabServer.json(200, ads);
		});
		s.open("GET", "/ad/img/{file}", req -> {
			int n = Integer.parseInt(req.var("file").replace(".png", "")) - 1;
			return n >= 0 && n < images.length ? new LabServer.Reply(200, "image/png", images[n])
					: LabServer.error(404, "图片不存在");
		});
	}

	private static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(240, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
