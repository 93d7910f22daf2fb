/*
 * Stand-in: the doctor's avatar upload of the apps' own old backend (Constants.ServiceDev, not in
 * this tree), served by BackendServer: a multipart post whose picture goes into the object store.
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.text;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.Account;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: AlbumArea <br>
 * Function: 医生上传头像（旧接口 multipart：文件 Avatar + 文本 ht）. <br>
 * The picture becomes the account's profile picture (thumbnail and original), so later sign-ins
 * and token checks return it; it is served at {object_download}/objects/download?object_id=ID.
 */
public class AlbumArea {

	private final BackendStore store;

	public AlbumArea(BackendStore store) {
		this.store = store;
	}

	void register(BackendServer server) {
		server.route("/dev/doctor/uploadAvatar", this::uploadAvatar);
	}

	/** multipart {Avatar: file, ht: {DoctorID, LoginToken, ...}}: DetailInfo.Avatar = object id (client prefixes IMG_PATH) */
	private Reply uploadAvatar(Request r) throws JSONException {
		Map<String, byte[]> parts = multipart(r);
		byte[] ht = parts.get("ht");
		JSONObject common = new JSONObject(ht == null ? "{}" : new String(ht, StandardCharsets.UTF_8));
		Account account = store.findAccount(text(common, "DoctorID"));
		if (account == null || account.type != BackendStore.DOCTOR) {
			return Reply.old(AccountArea.USER_NOT_EXIST, "用户不存在", null);
		}
		int token = store.checkToken(account, text(common, "LoginToken"));
		if (token != BackendStore.TOKEN_OK) {
			return token == BackendStore.TOKEN_KICKED ? Reply.old(AccountArea.OLD_TOKEN_KICKED, "账号已在其他设备登录", null)
					: Reply.old(AccountArea.OLD_TOKEN_TIMEOUT, "登录已过期，请重新登录", null);
		}
		byte[] avatar = parts.get("Avatar");
		if (avatar == null || avatar.length == 0) {
			return Reply.old(AccountArea.BAD_REQUEST, "没有头像文件", null);
		}
		String id = store.putObject(avatar, "image/png");
		account.profilePictureThumbnailId = id;
		account.profilePictureOriginalId = id;
		return Reply.old(AccountArea.OLD_OK, "", json("DetailInfo", json("Avatar", id)));
	}

	/** the parts of a multipart/form-data body by name (files and texts as bytes); empty for other bodies */
	private static Map<String, byte[]> multipart(Request r) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int at = r.contentType.indexOf("boundary=");
		if (!r.contentType.startsWith("multipart/form-data") || at < 0) {
			return parts;
		}
		String boundary = Pattern.quote("--" + r.contentType.substring(at + 9).replaceFirst("^\"", "").replaceAll("[\";].*", ""));
		// ISO-8859-1 maps every byte to one char, so file bytes survive the string split
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split("\r\n" + boundary + "|^" + boundary)) {
			int end = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (end > 0 && name > 0 && name < end) {
				parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
						part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}
}
