/*
 * Stand-in: object store of the apps' own backend (not in this tree), served by BackendServer under
 * object_download: upload of media bytes and their download by object id.
 */
package backend;

import static backend.BackendServer.json;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.StoredObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.json.JSONException;

/**
 * ClassName: ObjectArea <br>
 * Function: 对象存储：POST {object_download}/objects/upload 原始字节 -> {object_id, thumbnail_img_id}；
 * GET {object_download}/objects/download?object_id=ID -> 存储的字节. <br>
 */
public class ObjectArea {

	/** longest side of a thumbnail, in pixels */
	static final int THUMBNAIL_SIZE = 200;

	private final BackendStore store;

	public ObjectArea(BackendStore store) {
		this.store = store;
	}

	void register(BackendServer server) {
		server.route("/object/objects/upload", this::upload);
		server.route("/object/objects/download", this::download);
	}

	/**
	 * Raw body = the bytes (Content-Type kept for the download). An image also gets a scaled-down
	 * JPEG thumbnail; for anything else thumbnail_img_id is the object itself.
	 */
	private Reply upload(Request r) throws JSONException, IOException {
		if (r.body.length == 0) {
			return Reply.v1(AccountArea.BAD_REQUEST, "empty upload", null);
		}
		String objectId = store.putObject(r.body, contentTypeOf(r.body, r.contentType));
		String thumbnailId = objectId;
		byte[] thumbnail = thumbnail(r.body);
		if (thumbnail != null) {
			thumbnailId = store.putObject(thumbnail, "image/jpeg");
		}
		return Reply.ok(json("object_id", objectId, "thumbnail_img_id", thumbnailId));
	}

	/** ?object_id=ID */
	private Reply download(Request r) {
		String id = r.query.get("object_id");
		StoredObject object = id == null ? null : store.objects.get(id);
		if (object == null) {
			return Reply.status(404, "no object " + id);
		}
		return Reply.bytes(object.bytes, object.contentType);
	}

	private static String contentTypeOf(byte[] bytes, String declared) throws IOException {
		if (!declared.isEmpty() && !declared.startsWith("application/octet-stream")) {
			return declared;
		}
		String guessed = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
		return guessed == null ? "application/octet-stream" : guessed;
	}

	/** JPEG of the image scaled to THUMBNAIL_SIZE on its longest side; null when bytes are no image */
	private static byte[] thumbnail(byte[] bytes) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			return null;
		}
		double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = small.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return out.toByteArray();
	}
}
