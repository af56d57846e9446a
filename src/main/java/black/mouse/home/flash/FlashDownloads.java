/*
 * Keeps a per-profile history of completed Flash transfers as one JSON receipt per transfer, under
 * the no-backup directory in a folder named by the SHA-256 hex of the profile id. completed
 * validates a receipt and writes it once through AtomicFile under a process-wide lock, then
 * notifies static listeners outside the lock. list, fileIntent and folderIntent reread and
 * revalidate receipts through parse. The intents point at a file only after resolve walks the
 * Storage Access tree by display name and gets back the recorded document URI. refresh calls
 * FlashFiles.reconcileDownloads before listing.
 */
package black.mouse.home.flash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Durable profile-scoped Flash download history. */
public final class FlashDownloads {
	/**
	 * Static, so every instance shares one lock, and two FlashDownloads for the same profile still
	 * serialize work on the same directory.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Copy-on-write lets completed iterate listeners while others register or unregister; adding
	 * the same Runnable twice keeps one copy.
	 */
	private static final Set<Runnable> LISTENERS = new CopyOnWriteArraySet<>();

	private final Context context;
	private final ContentResolver resolver;
	private final String profile;
	final File root;

	public static void addChangeListener(Runnable listener) {
		LISTENERS.add(listener);
	}

	public static void removeChangeListener(Runnable listener) {
		LISTENERS.remove(listener);
	}

	public FlashDownloads(Context ui, String profileId) {
		// Accepts only account-N, where N has 1 to 16 digits and no leading zero, or guest-
		// followed by 1 to 80 letters, digits or hyphens; account-0 fails.
		Wire.need(profileId != null && profileId.matches("(?:account-[1-9][0-9]{0,15}|guest-[a-zA-Z0-9-]{1,80})"), "Invalid Flash profile");
		context = ui.getApplicationContext();
		resolver = ui.getContentResolver();
		profile = profileId;
		// The hash gives a fixed-length folder name with no profile text in it; the folder is
		// created only by completed.
		root = new File(new File(ui.getNoBackupFilesDir(), "mouse-flash-downloads-v1"), FileCrypto.hex(FileCrypto.sha(Wire.bytes(profileId))));
	}

	/** Atomic and idempotent: the same completed transfer cannot report false success. */
	void completed(String transferId, String manifestHash, Uri tree, List<Object> files) throws Exception {
		synchronized (LOCK) {
			Wire.id(transferId);
			Wire.hash(manifestHash);
			Map<String, Object> record = Wire.obj("v", 1, "source", "Flash", "transferId", transferId,
				"manifestHash", manifestHash, "tree", tree.toString(), "receivedAt", System.currentTimeMillis(),
				"files", files);
			// Running the freshly built record through parse stops anything being stored that
			// receipt or list would later reject.
			parse(record, transferId);
			File target = new File(root, transferId + ".json");
			File backup = new File(target + ".bak");
			// A leftover .bak counts as an existing receipt, because AtomicFile.openRead restores
			// from the backup.
			if (target.exists() || backup.exists()) {
				Map<String, Object> stored = read(target);
				parse(stored, transferId);
				// The stored time is copied in before comparing, so a repeat with identical data
				// returns quietly and keeps the original receivedAt, while any other difference
				// throws.
				record.put("receivedAt", stored.get("receivedAt"));
				Wire.need(Wire.json(stored).equals(Wire.json(record)), "Сохранённая запись Флэш изменилась.");
				return;
			}
			Wire.need(root.isDirectory() || root.mkdirs(), "Не удалось сохранить историю загрузок Флэш.");
			byte[] bytes = Wire.bytes(Wire.json(record));
			// 4194304 bytes is 4 MiB, the same cap read applies, so a written receipt stays within
			// the read limit.
			Wire.need(bytes.length <= 4194304, "Download receipt is too large");
			AtomicFile atomic = new AtomicFile(target);
			FileOutputStream output = null;
			try {
				output = atomic.startWrite();
				output.write(bytes);
				// Syncing before finishWrite puts the data on disk before the file is committed,
				// so a crash leaves either no receipt or the full one.
				output.getFD().sync();
				atomic.finishWrite(output);
			} catch (Exception error) {
				// failWrite discards the partial temporary file; the error is rethrown, so
				// listeners are not notified.
				if (output != null) atomic.failWrite(output);
				throw error;
			}
		}
		// Listeners run after the lock is released and only after a new write, never after an
		// idempotent repeat; a RuntimeException from one listener is swallowed so the rest still
		// run.
		for (Runnable listener : LISTENERS) {
			try { listener.run(); } catch (RuntimeException ignored) {}
		}
	}

	boolean contains(String transferId) {
		synchronized (LOCK) {
			try {
				// A missing, damaged or invalid receipt, or a malformed id, all report false.
				receipt(transferId);
				return true;
			} catch (Exception ignored) {
				return false;
			}
		}
	}

	/** Reconcile history with SAF-visible files, then list it. */
	public List<Entry> refresh() throws Exception {
		FlashFiles.reconcileDownloads(context, profile);
		return list();
	}

	public List<Entry> list() {
		ArrayList<Entry> result = new ArrayList<>();
		synchronized (LOCK) {
			File[] files = root.listFiles();
			if (files == null) return result;
			Set<String> done = new HashSet<>();
			for (File file : files) {
				// Stripping .bak folds a receipt and its backup into one name, and the done set
				// makes each transfer load once.
				String name = file.getName().replaceFirst("\\.bak$", "");
				if (!name.matches("[a-f0-9]{32}\\.json") || !done.add(name)) continue;
				// receipt reads the base name; a receipt that fails to load drops all of its
				// files, never just some.
				try { result.addAll(receipt(name.substring(0, 32)).files); }
				catch (Exception ignored) { /* a damaged receipt is excluded, not fabricated */ }
			}
		}
		// Newest first. Files from one receipt share receivedAt and so fall back to name order,
		// e.g. a/b.txt before c.txt.
		result.sort((left, right) -> {
			int value = Long.compare(right.receivedAt, left.receivedAt);
			return value == 0 ? left.name.compareTo(right.name) : value;
		});
		return Collections.unmodifiableList(result);
	}

	public Intent fileIntent(String transferId, String fileId) throws Exception {
		Receipt receipt;
		synchronized (LOCK) { receipt = receipt(transferId); }
		Entry target = entry(receipt, Wire.id(fileId));
		// The file must still resolve by its stored path to exactly the recorded URI, so a
		// renamed, moved or replaced file is refused.
		Uri resolved = resolve(receipt.tree, target.name, false);
		Wire.need(target.uri.equals(resolved),
			"Полученный файл перемещён или недоступен. Открой папку в приложении «Файлы».");
		String mime = resolver.getType(resolved);
		// If the provider reports no type or the generic binary type, the extension is lowercased
		// and looked up, e.g. photo.JPG as jpg; a name with no dot looks up an empty extension.
		if (mime == null || mime.equals("application/octet-stream")) {
			int dot = target.name.lastIndexOf('.');
			String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(dot < 0 ? "" : target.name.substring(dot + 1).toLowerCase(Locale.ROOT));
			if (guessed != null) mime = guessed;
		}
		if (mime == null) mime = "application/octet-stream";
		return view(resolved, mime);
	}

	public Intent folderIntent(String transferId, String fileId) throws Exception {
		Receipt receipt;
		synchronized (LOCK) { receipt = receipt(transferId); }
		String relative = "";
		// A null fileId opens the tree root. Otherwise the file's parent opens: docs/a.txt opens
		// docs, and a top-level a.txt opens the root.
		if (fileId != null) {
			Entry target = entry(receipt, Wire.id(fileId));
			int slash = target.name.lastIndexOf('/');
			if (slash >= 0) relative = target.name.substring(0, slash);
		}
		Uri folder = resolve(receipt.tree, relative, true);
		return view(folder, DocumentsContract.Document.MIME_TYPE_DIR);
	}

	/** A Storage Access navigator fallback for environments without a document viewer. */
	public static Intent folderNavigator(Intent folder) {
		// Accepts only the shape view builds for folders: ACTION_VIEW, the directory MIME type and
		// a data URI.
		Wire.need(Intent.ACTION_VIEW.equals(folder.getAction())
			&& DocumentsContract.Document.MIME_TYPE_DIR.equals(folder.getType())
			&& folder.getData() != null, "Invalid folder action");
		return new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType("*/*")
			.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder.getData());
	}

	public static void openFolder(Activity activity, Intent folder) {
		try {
			activity.startActivity(folder);
		} catch (ActivityNotFoundException ignored) {
			// Used only when no app handles the directory view; the picker starts at that folder.
			activity.startActivity(folderNavigator(folder));
		}
	}

	private static Intent view(Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW)
			.setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The URI also goes into ClipData so the read-grant flag covers it there too.
		intent.setClipData(ClipData.newRawUri("", uri));
		return intent;
	}

	private static Entry entry(Receipt receipt, String fileId) {
		for (Entry item : receipt.files) if (item.fileId.equals(fileId)) return item;
		throw new IllegalArgumentException("Полученный файл не найден в истории Флэш.");
	}

	private Receipt receipt(String transferId) throws Exception {
		Wire.id(transferId);
		return parse(read(new File(root, transferId + ".json")), transferId);
	}

	private static Map<String, Object> read(File file) throws Exception {
		try (InputStream input = new AtomicFile(file).openRead();
			 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] chunk = new byte[8192];
			int read;
			while ((read = input.read(chunk)) != -1) {
				// The check runs before each chunk is buffered, so reading stops once the content
				// would pass 4 MiB.
				Wire.need(output.size() + read <= 4194304, "Download receipt is too large");
				output.write(chunk, 0, read);
			}
			return Wire.parse(Wire.utf8(output.toByteArray()), 4194304);
		}
	}

	private static Receipt parse(Map<String, Object> value, String transferId) {
		Wire.keys(value, "v", "source", "transferId", "manifestHash", "tree", "receivedAt", "files");
		// The stored transferId must equal the one the file was looked up by, so a receipt copied
		// under another name is rejected.
		Wire.need(Wire.integer(value.get("v")) == 1 && "Flash".equals(value.get("source"))
			&& transferId.equals(Wire.id(value.get("transferId"))), "Invalid download receipt");
		Receipt receipt = new Receipt();
		receipt.transferId = transferId;
		receipt.manifestHash = Wire.hash(value.get("manifestHash"));
		receipt.tree = Uri.parse(Wire.string(value.get("tree"), 8192));
		Wire.need("content".equals(receipt.tree.getScheme()) && DocumentsContract.isTreeUri(receipt.tree), "Invalid received folder");
		receipt.receivedAt = Wire.integer(value.get("receivedAt"));
		Wire.need(receipt.receivedAt > 0, "Invalid received time");
		List<Object> rows = Wire.array(value.get("files"));
		// At most 1,000 files, and each file and the running total at most 100,000,000,000 bytes,
		// which keeps the sum far from long overflow.
		Wire.need(rows.size() <= 1_000, "Invalid received file count");
		long total = 0;
		Set<String> ids = new HashSet<>();
		Set<String> paths = new HashSet<>();
		for (Object rowValue : rows) {
			Map<String, Object> row = Wire.object(rowValue);
			Wire.keys(row, "id", "path", "size", "sha256", "uri");
			String id = Wire.id(row.get("id"));
			String path = FlashFiles.relative(Wire.string(row.get("path"), 1_024));
			long size = Wire.integer(row.get("size"));
			Uri uri = Uri.parse(Wire.string(row.get("uri"), 8192));
			// Paths are compared lowercased, so A.txt and a.txt in one receipt fail, in line with
			// the case-insensitive lookup in resolve.
			Wire.need(ids.add(id) && paths.add(path.toLowerCase(Locale.ROOT)) && size <= 100000000000L, "Invalid received file");
			total += size;
			Wire.need(total <= 100000000000L, "Invalid received total");
			// Each file URI must come from the same authority and the same tree root as the
			// receipt's tree.
			Wire.need("content".equals(uri.getScheme()) && DocumentsContract.isTreeUri(uri)
				&& receipt.tree.getAuthority().equals(uri.getAuthority())
				&& DocumentsContract.getTreeDocumentId(receipt.tree).equals(DocumentsContract.getTreeDocumentId(uri)),
				"Received file is outside the approved folder");
			// Result unused: getDocumentId throws if the URI names no document, so a bare tree URI
			// is rejected.
			DocumentsContract.getDocumentId(uri);
			receipt.files.add(new Entry(transferId, id, path, size, Wire.hash(row.get("sha256")), uri, receipt.receivedAt));
		}
		return receipt;
	}

	private Uri resolve(Uri tree, String relativePath, boolean requireDirectory) throws Exception {
		// The tree root itself must still be queryable and be a directory before any walk starts.
		Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
		try (Cursor cursor = resolver.query(root, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
			Wire.need(cursor != null && cursor.moveToFirst()
				&& DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0)),
				"Папка получения недоступна. Открой её через приложение «Файлы».");
		}
		if (relativePath.isEmpty()) return root;
		String[] parts = FlashFiles.relative(relativePath).split("/");
		Uri current = root;
		for (int index = 0; index < parts.length; index++) {
			// Every segment but the last must be a directory, and the last only when
			// requireDirectory is set, e.g. docs/a.txt wants docs as a folder and a.txt as a file.
			boolean expectDirectory = index < parts.length - 1 || requireDirectory;
			Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(current));
			Uri next = null;
			try (Cursor cursor = resolver.query(children, new String[]{
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
				Wire.need(cursor != null, "Папка получения недоступна.");
				while (cursor.moveToNext()) {
					// Names match case-insensitively to catch near-duplicates: a second match, a
					// case difference or the wrong kind fails instead of picking one.
					if (parts[index].equalsIgnoreCase(cursor.getString(1))) {
						Wire.need(next == null && parts[index].equals(cursor.getString(1))
							&& expectDirectory == DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)),
							"Полученный файл или папка изменены.");
						next = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
					}
				}
			}
			// No child with this name: the file or folder was deleted or renamed.
			Wire.need(next != null, "Полученный файл или папка больше не доступны.");
			current = next;
		}
		return current;
	}

	/**
	 * Read-only row for one received file; name is its relative path within the tree, and
	 * receivedAt is copied from its receipt.
	 */
	public static final class Entry {
		public final String transferId, fileId, name, sha256;
		public final long size, receivedAt;
		public final Uri uri;

		private Entry(String transferId, String fileId, String name, long size, String sha256, Uri uri, long receivedAt) {
			this.transferId = transferId; this.fileId = fileId; this.name = name; this.size = size;
			this.sha256 = sha256; this.uri = uri; this.receivedAt = receivedAt;
		}
	}

	/**
	 * Parsed, validated form of one stored receipt, built only by parse.
	 */
	private static final class Receipt {
		String transferId, manifestHash;
		Uri tree;
		long receivedAt;
		List<Entry> files = new ArrayList<>();
	}
}
