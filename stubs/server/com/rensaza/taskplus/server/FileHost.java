/*
 * The replacement of the file host (TaskPlusConfig.FILE_URL, the server root here): GET, no token.
 *   <accountId>.jpg          an account's avatar (AvatarUtil.getBitmap)
 *   team/<teamId>.jpg        a team's picture (AvatarUtil.getTeamBitmap)
 *   file/<FilePath>          a task attachment (FileInfo.FilePath; file/<FileId> also works)
 *   tasklog/<FilePath>       a picture or voice message of the task log (AvatarUtil.getDynamicBitmap)
 * Anything not stored is a 404.
 */
package com.rensaza.taskplus.server;

import com.rensaza.taskplus.server.ReplacementServer.Call;
import com.rensaza.taskplus.server.Store.StoredFile;

import java.io.IOException;

class FileHost {

	private final Store st;

	FileHost(ReplacementServer s) {
		this.st = s.store;
		s.prefixRoute("/team/", c -> picture(c, st.teamAvatars, rest(c, "/team/").replaceFirst("^team", "")));
		s.prefixRoute("/file/", c -> file(c, rest(c, "/file/"), false));
		s.prefixRoute("/tasklog/", c -> file(c, rest(c, "/tasklog/"), true));
		s.prefixRoute("/", c -> picture(c, st.accountAvatars, rest(c, "/")));
	}

	/** The request path after the prefix. */
	private static String rest(Call c, String prefix) {
		String path = c.ex.getRequestURI().getPath();
		return path.length() > prefix.length() ? path.substring(prefix.length()) : "";
	}

	/** The id in "<id>.jpg" or "<id>", or null. */
	private static Integer id(String name) {
		String n = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
		try {
			return Integer.valueOf(n);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static void notFound(Call c) throws IOException {
		c.text(404, "Not Found");
	}

	private void picture(Call c, java.util.Map<Integer, byte[]> pictures, String name) throws IOException {
		Integer id = id(name);
		byte[] data = id == null ? null : pictures.get(id);
		if (data == null) {
			notFound(c);
			return;
		}
		c.send(200, "image/jpeg", data);
	}

	private void file(Call c, String name, boolean taskLog) throws IOException {
		for (StoredFile f : st.files.values()) {
			if (f.taskLog == taskLog && (name.equals(f.info.FilePath) || name.equals(String.valueOf(f.info.FileId)))) {
				c.send(200, f.info.ContentType, f.data);
				return;
			}
		}
		notFound(c);
	}
}
