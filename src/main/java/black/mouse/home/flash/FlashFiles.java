/*
 * Stages files for sending and receives files block by block, keeping all private data under a
 * per-profile directory and exchanging documents through the Storage Access Framework. On the
 * sending side, select or selectFolder copies and hashes each chosen document into a private
 * snapshot and builds a sorted manifest; call then serves bind-peer, read-block, source-hash and
 * finish against that snapshot. On the receiving side, destination checks an offered manifest and
 * the chosen folder, then write-block appends data in order with checkpoints, complete-file
 * publishes each file through a temporary document and a rename, and finish creates the folders
 * and records the download. Each transfer keeps an AtomicFile journal, state.json, so
 * resumeSource, or destination with resume set, can continue it later. At most one source and one
 * receive are active at a time; the closed and pauseRequested flags make live() throw, which stops
 * long loops partway.
 */
package black.mouse.home.flash;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Closing marks the session closed and drops any active transfer, so every later live() check
 * fails.
 */
final class FlashFiles implements AutoCloseable {
	/**
	 * 1_048_576 bytes: the fixed write-block size, the largest read-block length, and the spare
	 * margin kept free on disk.
	 */
	static final int BLOCK=1 << 20;
	/**
	 * Cap in bytes (10^11) on any single file and on a whole transfer; running totals are checked
	 * after each addition.
	 */
	static final long LIMIT=100_000_000_000L;
	final Context context;
	final ContentResolver resolver;
	final File root;
	final FlashDownloads downloads;
	/**
	 * closed is set by stopWrites and close and is never reset. pauseRequested is set without the
	 * lock and cleared only by pauseActive or the pause operation. Either flag makes live() throw.
	 */
	volatile boolean closed;
	volatile boolean pauseRequested;
	/**
	 * Starts empty until approvePeer sets it. destination, the resume paths and bind-peer all
	 * compare incoming peer ids against it.
	 */
	String peer="";
	/**
	 * Volatile so interruptGrant can read the active transfers without taking the object lock.
	 */
	volatile Source source;
	volatile Receive receive;
	/**
	 * This public form always removes abandoned transfer directories; reconcileDownloads uses the
	 * private form with false, so it never deletes anything.
	 */
	FlashFiles(Context context,String rootOwner)throws Exception{this(context,rootOwner,true);}
	/**
	 * The profile owner is validated, then hashed with SHA-256 and hex-encoded to name the private
	 * root under the no-backup directory, so each profile has its own folder. A 32-hex directory
	 * that has neither state.json nor its AtomicFile backup never reached its first journal write,
	 * and it is deleted.
	 */
	private FlashFiles(Context context,String rootOwner,boolean cleanAbandoned)throws Exception{closed=false;pauseRequested=false;peer="";this.context=context.getApplicationContext();resolver=context.getContentResolver();peer="";Wire.need(rootOwner!=null&&rootOwner.matches("(?:account-[1-9][0-9]{0,15}|guest-[a-zA-Z0-9-]{1,80})"),"Invalid Flash profile");root=new File(new File(context.getNoBackupFilesDir(),"mouse-flash-v2"),FileCrypto.hex(FileCrypto.sha(Wire.bytes(rootOwner))));downloads=new FlashDownloads(context,rootOwner);Wire.need(root.isDirectory()||root.mkdirs(),"Unable to create private transfer directory");File[] files=root.listFiles();if(cleanAbandoned&&files!=null)for(File directory:files)if(directory.getName().matches("[a-f0-9]{32}")&&!new File(directory,"state.json").exists()&&!new File(directory,"state.json.bak").exists())delete(directory);}
	/**
	 * Called at the start of each operation and inside every long loop; it throws while the
	 * session is closed or paused.
	 */
	void live(){Wire.need(!closed&&!pauseRequested,"File session closed or paused");}
	void approvePeer(String id){live();peer=Wire.id(id);}
	/**
	 * Clears any active transfer, then accepts 1 to 1000 content URIs. Each display name must pass
	 * relative and be a single component. The TreeMap rejects duplicates, because put returns the
	 * earlier value, and it orders files by name, which record later requires.
	 */
	synchronized Map<String,Object> select(List<Uri> uris)throws Exception{long started=System.nanoTime();live();pauseActive();Wire.need(uris!=null&&!uris.isEmpty()&&uris.size()<=1000,"Выберите от 1 до 1000 файлов.");TreeMap<String,Uri> selected=new TreeMap<>();for(Uri uri:uris){Wire.need("content".equals(uri.getScheme()),"Выберите файл на устройстве.");String name=relative(documentName(uri));Wire.need(!name.contains("/")&&selected.put(name,uri)==null,"Имена выбранных файлов повторяются.");}
		return prepared(selectItems(selected,new ArrayList<>()),started);}
	/**
	 * Same flow for a whole tree. Folders are sorted so the manifest's directory list is
	 * ascending, as record checks.
	 */
	Map<String,Object> selectFolder(Uri tree)throws Exception{synchronized(this){long started=System.nanoTime();live();pauseActive();Wire.need(tree!=null&&android.provider.DocumentsContract.isTreeUri(tree),"Выберите папку.");TreeMap<String,Uri> files=new TreeMap<>();ArrayList<String> folders=new ArrayList<>();collect(tree,treeRoot(tree),"",files,folders,0);Collections.sort(folders);return prepared(selectItems(files,folders),started);}}
	/**
	 * A missing row fails instead of returning null.
	 */
	private String documentName(Uri uri)throws Exception{try(Cursor cursor=resolver.query(uri,new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},null,null,null)){Wire.need(cursor!=null&&cursor.moveToFirst(),"Файл недоступен.");return cursor.getString(0);}}
	/**
	 * Depth-first walk, at most 32 levels. Each path is the parent prefix plus the child's display
	 * name, checked by relative. A folder is recorded before its children, so empty folders
	 * survive. The count is checked before each row, which keeps files plus folders at or below
	 * 1000.
	 */
	private void collect(Uri tree,Uri parent,String prefix,Map<String,Uri> files,List<String> folders,int depth)throws Exception{Wire.need(depth<32,"Слишком много вложенных папок.");Uri children=DocumentsContract.buildChildDocumentsUriUsingTree(tree,DocumentsContract.getDocumentId(parent));try(Cursor cursor=resolver.query(children,new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_DISPLAY_NAME,DocumentsContract.Document.COLUMN_MIME_TYPE},null,null,null)){Wire.need(cursor!=null,"Папка недоступна.");while(cursor.moveToNext()){live();Wire.need(files.size()+folders.size()<1000,"На телефоне можно выбрать до 1000 файлов и папок за одну передачу.");String path=relative(prefix+cursor.getString(1));Uri document=DocumentsContract.buildDocumentUriUsingTree(tree,cursor.getString(0));if(DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))){folders.add(path);collect(tree,document,path+"/",files,folders,depth+1);}else Wire.need(files.put(path,document)==null,"Имена файлов повторяются.");}}}
	/**
	 * Copies each document into a private ".source" file while hashing it, so later reads serve a
	 * fixed snapshot rather than the live document. Lowercased names catch case-only duplicates.
	 * The space check keeps BLOCK bytes free beyond the chunk about to be written. The fsync makes
	 * the copy durable before its hash is journaled.
	 */
	private Map<String,Object> selectItems(Map<String,Uri> files,List<String> folders)throws Exception{Wire.need(!files.isEmpty()||!folders.isEmpty(),"Папка пуста.");Source created=new Source();created.id=FileCrypto.randomId();created.transferId=FileCrypto.randomId();created.directory=newTransfer(created.transferId);try{Set<String> fileNames=new HashSet<>();List<Object> manifestFiles=new ArrayList<>();long total=0;for(Map.Entry<String,Uri> entry:files.entrySet()){Wire.need(fileNames.add(entry.getKey().toLowerCase(Locale.ROOT)),"Имена файлов различаются только регистром.");SendFile file=new SendFile();file.id=FileCrypto.randomId();file.name=entry.getKey();file.file=new File(created.directory,file.id+".source");created.files.put(file.id,file);MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream in=resolver.openInputStream(entry.getValue());FileOutputStream out=new FileOutputStream(file.file)){Wire.need(in!=null,"Выбранный файл недоступен.");byte[] buffer=new byte[65536];int count;while((count=in.read(buffer))!=-1){live();if(count==0)continue;total+=count;Wire.need(total<=LIMIT,"Передача превышает 100 ГБ.");Wire.need(root.getUsableSpace()>BLOCK+count,"Недостаточно места для подготовки передачи.");out.write(buffer,0,count);digest.update(buffer,0,count);file.size+=count;}out.getFD().sync();}
		// The hash is kept only in the journal; the manifest given to the peer carries id, path
		// and size.
		file.hash=FileCrypto.hex(digest.digest());manifestFiles.add(Wire.obj("id",file.id,"path",file.name,"size",file.size));}
		// Folder names share the lowercased namespace with file names, so a folder cannot match a
		// file case-insensitively.
		Set<String> names=new HashSet<>(fileNames);for(String folder:folders)Wire.need(names.add(folder.toLowerCase(Locale.ROOT)),"Имена папок повторяются.");
		// The manifest hash is the SHA-256 of its JSON encoding, and record recomputes it the same
		// way, so the encoding must stay deterministic. The encoded manifest must stay under 2 MiB
		// (2<<20).
		created.manifest=Wire.obj("v",1,"transferId",created.transferId,"files",manifestFiles,"directories",new ArrayList<Object>(folders),"totalBytes",total);created.manifestHash=FileCrypto.hex(FileCrypto.sha(Wire.bytes(Wire.json(created.manifest))));Wire.need(Wire.bytes(Wire.json(created.manifest)).length<2<<20,"Список файлов слишком большой.");
		// The journal is written before the source becomes active. On any failure the whole
		// transfer directory is removed, so no half-staged copy remains.
		saveSource(created);source=created;return selected(created);}
		catch(Exception error){delete(created.directory);throw error;}}
	/**
	 * loadSource re-hashes every staged file, so resuming reads all the data again. The source
	 * gets a new session id and starts unbound, so bind-peer must run again.
	 */
	synchronized Map<String,Object> resumeSource(String transferId)throws Exception{long started=System.nanoTime();live();pauseActive();source=loadSource(Wire.id(transferId));return prepared(selected(source),started);}
	/**
	 * Converts nanoseconds to milliseconds, for example 2_500_000_000 ns to 2500, clamped at zero.
	 */
	private Map<String,Object> prepared(Map<String,Object> value,long started){value.put("preparationMs",Math.max(0,(System.nanoTime()-started)/1_000_000));return value;}
	private Map<String,Object> selected(Source value){return Wire.obj("sourceId",value.id,"manifest",value.manifest,"manifestHash",value.manifestHash);}
	/**
	 * Refuses once the root holds 80 entries. An existing directory, or a failed mkdir, means this
	 * transfer id is already saved.
	 */
	private File newTransfer(String transferId){File[] existing=root.listFiles();Wire.need(existing==null||existing.length<80,"Сохранено слишком много передач. Удалите ненужные записи Флэш.");File directory=new File(root,Wire.id(transferId));Wire.need(!directory.exists()&&directory.mkdir(),"Эта передача уже сохранена. Выберите «Продолжить сохранённую передачу».");return directory;}
	/**
	 * Syncs before finishWrite, so a reader sees either the old or the new complete content. On
	 * failure, failWrite discards the partial write.
	 */
	private static void atomic(File target,Map<String,Object> value)throws Exception{AtomicFile file=new AtomicFile(target);FileOutputStream out=null;try{out=file.startWrite();out.write(Wire.bytes(Wire.json(value)));out.getFD().sync();file.finishWrite(out);}catch(Exception error){if(out!=null)file.failWrite(out);throw error;}}
	/**
	 * The running size check rejects an oversized file before it is fully buffered; the same limit
	 * bounds parsing.
	 */
	private static Map<String,Object> readAtomic(File target,int limit)throws Exception{try(InputStream in=new AtomicFile(target).openRead();java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()){byte[] buffer=new byte[8192];int count;while((count=in.read(buffer))!=-1){Wire.need(out.size()+count<=limit,"Saved transfer is too large");out.write(buffer,0,count);}return Wire.parse(Wire.utf8(out.toByteArray()),limit);}}
	/**
	 * Stores the per-file hashes beside the manifest and the bound peer, which is null until
	 * bind-peer.
	 */
	private void saveSource(Source value)throws Exception{List<Object> hashes=new ArrayList<>();for(SendFile file:value.files.values())hashes.add(Wire.obj("id",file.id,"sha256",file.hash));atomic(new File(value.directory,"state.json"),Wire.obj("v",1,"role","send","manifest",value.manifest,"manifestHash",value.manifestHash,"peerDeviceId",value.boundPeer,"hashes",hashes));}
	/**
	 * Each piece records its verified hash, its published URI and any temporary document URI, so a
	 * restart can tell finished, in-flight and untouched files apart. The role becomes "complete"
	 * once finish has run.
	 */
	private void saveReceive(Receive value)throws Exception{List<Object> pieces=new ArrayList<>();for(Piece piece:value.pieces.values())pieces.add(Wire.obj("id",piece.id,"complete",piece.complete,"published",piece.published==null?null:piece.published.toString(),"pending",piece.pending==null?null:piece.pending.toString()));atomic(new File(value.directory,"state.json"),Wire.obj("v",1,"role",value.finished?"complete":"receive","manifest",value.manifest,"manifestHash",value.manifestHash,"peerDeviceId",value.boundPeer,"tree",value.tree.toString(),"pieces",pieces));}
	/**
	 * Revalidates a journal before any use. It checks the keys, version, transfer id and a
	 * recomputed manifest hash. File ids must be unique, paths unique case-insensitively and
	 * strictly ascending, and sizes and the total within LIMIT. Folders must be ascending and must
	 * not clash with files. The ancestor loop tests each prefix before a slash: for "a/b/c.txt" it
	 * tests "a/b" and then "a", and fails if either is a file.
	 */
	private Map<String,Object> record(String transferId)throws Exception{File directory=new File(root,Wire.id(transferId));Map<String,Object> state=readAtomic(new File(directory,"state.json"),4<<20);Wire.need(Wire.integer(state.get("v"))==1,"Invalid saved transfer");Map<String,Object> manifest=Wire.object(state.get("manifest"));Wire.keys(manifest,"v","transferId","files","directories","totalBytes");Wire.need(Wire.integer(manifest.get("v"))==1&&transferId.equals(Wire.id(manifest.get("transferId"))),"Saved transfer changed");Wire.need(FileCrypto.hex(FileCrypto.sha(Wire.bytes(Wire.json(manifest)))).equals(Wire.hash(state.get("manifestHash"))),"Saved manifest checksum changed");List<Object> manifestFiles=Wire.array(manifest.get("files"));List<Object> manifestCreatedDirectories=Wire.array(manifest.get("directories"));Wire.need(manifestFiles.size()<=1000&&manifestCreatedDirectories.size()<=1000&&manifestFiles.size()+manifestCreatedDirectories.size()>0,"Invalid saved manifest");Set<String> ids=new HashSet<>();Set<String> names=new HashSet<>();Set<String> files=new HashSet<>();String last=null;long total=0;for(Object item:manifestFiles){Map<String,Object> file=Wire.object(item);Wire.keys(file,"id","path","size");String path=relative(Wire.string(file.get("path"),1024));long size=Wire.integer(file.get("size"));Wire.need(size<=LIMIT&&ids.add(Wire.id(file.get("id")))&&names.add(path.toLowerCase(Locale.ROOT))&&(last==null||last.compareTo(path)<0),"Saved manifest changed");files.add(path.toLowerCase(Locale.ROOT));total+=size;Wire.need(total<=LIMIT,"Saved transfer exceeds limit");last=path;}String lastFolder=null;for(Object item:manifestCreatedDirectories){String folder=relative(Wire.string(item,1024));Wire.need(names.add(folder.toLowerCase(Locale.ROOT))&&(lastFolder==null||lastFolder.compareTo(folder)<0),"Saved folders changed");lastFolder=folder;}for(String folder:names)for(int index=folder.lastIndexOf('/');index>=0;index=folder.lastIndexOf('/',index-1))Wire.need(!files.contains(folder.substring(0,index)),"Saved file used as parent");Wire.need(total==Wire.integer(manifest.get("totalBytes")),"Saved total changed");return state;}
	/**
	 * Only send journals qualify, and the peer binding is restored when one was saved. Hashes are
	 * keyed by file id, and a duplicate fails.
	 */
	private Source loadSource(String transferId)throws Exception{Map<String,Object> state=record(transferId);Wire.need("send".equals(state.get("role")),"Выберите отправляемые файлы заново.");Source value=new Source();value.directory=new File(root,transferId);value.id=FileCrypto.randomId();value.transferId=transferId;value.manifest=Wire.object(state.get("manifest"));value.manifestHash=Wire.hash(state.get("manifestHash"));if(state.get("peerDeviceId")!=null)value.boundPeer=Wire.id(state.get("peerDeviceId"));Map<String,String> hashes=new HashMap<>();for(Object item:Wire.array(state.get("hashes"))){Map<String,Object> hash=Wire.object(item);Wire.need(hashes.put(Wire.id(hash.get("id")),Wire.hash(hash.get("sha256")))==null,"Duplicate source hash");}
	// Each staged copy must still exist, have the manifest size and hash to its journaled SHA-256;
	// otherwise the files must be selected again.
	for(Object item:Wire.array(value.manifest.get("files"))){Map<String,Object> file=Wire.object(item);SendFile saved=new SendFile();saved.id=Wire.id(file.get("id"));saved.name=relative((String)file.get("path"));saved.size=Wire.integer(file.get("size"));saved.hash=hashes.get(saved.id);saved.file=new File(value.directory,saved.id+".source");Wire.need(saved.hash!=null&&saved.file.isFile()&&saved.file.length()==saved.size,"Сохранённый источник изменился. Выберите файлы заново.");Map<String,Object> current=hash(saved.file);Wire.need(saved.hash.equals(current.get("sha256")),"Сохранённый источник изменился. Выберите файлы заново.");value.files.put(saved.id,saved);}
	// Every manifest file already needed a hash, so equal counts mean the journal holds no extra
	// hash entries.
	Wire.need(hashes.size()==value.files.size(),"Source inventory changed");return value;}
	/**
	 * Accepts receive and complete journals. The saved folder must still be a content tree URI.
	 * Saved pieces are indexed by id, and duplicates fail.
	 */
	private Receive loadReceive(String transferId)throws Exception{Map<String,Object> state=record(transferId);Wire.need("receive".equals(state.get("role"))||"complete".equals(state.get("role")),"Сохранённая передача не найдена.");Receive value=new Receive();value.directory=new File(root,transferId);value.id=FileCrypto.randomId();value.manifest=Wire.object(state.get("manifest"));value.manifestHash=Wire.hash(state.get("manifestHash"));value.boundPeer=Wire.id(state.get("peerDeviceId"));value.finished="complete".equals(state.get("role"));value.tree=Uri.parse(Wire.string(state.get("tree"),8192));Wire.need("content".equals(value.tree.getScheme())&&DocumentsContract.isTreeUri(value.tree),"Saved folder changed");Map<String,Map<String,Object>> statePieces=new HashMap<>();for(Object item:Wire.array(state.get("pieces"))){Map<String,Object> piece=Wire.object(item);Wire.need(statePieces.put(Wire.id(piece.get("id")),piece)==null,"Duplicate saved file");}
		// A piece with a recorded hash counts as published, so its offset is the full size and
		// write-block refuses it. Otherwise the checkpoint gives the offset, which must be
		// block-aligned or equal to the size, and the last block is re-hashed. For offset
		// 2_621_440 that block is the 524_288 bytes from 2_097_152; for offset 2_097_152 it is a
		// full block from 1_048_576. Any tail past the offset is truncated. With no checkpoint,
		// the part file is emptied and the piece restarts at zero.
		for(Object item:Wire.array(value.manifest.get("files"))){Map<String,Object> entry=Wire.object(item);Piece piece=new Piece();piece.id=Wire.id(entry.get("id"));piece.name=relative((String)entry.get("path"));piece.size=Wire.integer(entry.get("size"));piece.file=new File(value.directory,piece.id+".part");Map<String,Object> saved=statePieces.get(piece.id);Wire.need(saved!=null,"Missing saved file");if(saved.get("complete")!=null){piece.complete=Wire.hash(saved.get("complete"));piece.published=Uri.parse(Wire.string(saved.get("published"),8192));Wire.need("content".equals(piece.published.getScheme()),"Saved file URI changed");piece.offset=piece.size;}
		else{File checkpoint=new File(value.directory,piece.id+".checkpoint");if(checkpoint.exists()||new File(checkpoint+".bak").exists()){Map<String,Object> state2=readAtomic(checkpoint,256);Wire.keys(state2,"offset","sha256");long offset=Wire.integer(state2.get("offset"));Wire.need(offset>0&&offset<=piece.size&&(offset==piece.size||offset%BLOCK==0)&&piece.file.isFile()&&piece.file.length()>=offset,"Сохранённая часть файла повреждена.");byte[] last=new byte[offset%BLOCK==0?BLOCK:(int)(offset%BLOCK)];try(RandomAccessFile disk=new RandomAccessFile(piece.file,"rw")){disk.seek(offset-last.length);disk.readFully(last);Wire.need(FileCrypto.hex(FileCrypto.sha(last)).equals(Wire.hash(state2.get("sha256"))),"Сохранённая часть файла повреждена.");if(disk.length()!=offset){disk.setLength(offset);disk.getFD().sync();}}piece.offset=offset;}
			else if(piece.file.exists())try(RandomAccessFile disk=new RandomAccessFile(piece.file,"rw")){disk.setLength(0);disk.getFD().sync();}
			// A temporary document left by an interrupted complete-file is remembered so that
			// restoreDestination can remove it.
			if(saved.get("pending")!=null){piece.pending=Uri.parse(Wire.string(saved.get("pending"),8192));Wire.need("content".equals(piece.pending.getScheme()),"Saved temporary URI changed");}}
			value.pieces.put(piece.id,piece);}
	// Equal counts mean the journal holds no pieces outside the manifest. Folders are restored so
	// that finish can create them.
	Wire.need(statePieces.size()==value.pieces.size(),"Saved file inventory changed");for(Object item:Wire.array(value.manifest.get("directories")))value.directories.add(relative((String)item));return value;}
	/**
	 * Returns the saved folder only when asked by the same approved peer.
	 */
	synchronized Uri resumeTree(String transferId)throws Exception{Map<String,Object> state=record(Wire.id(transferId));Wire.need(peer.equals(state.get("peerDeviceId")),"Продолжить можно только с прежним устройством.");return Uri.parse(Wire.string(state.get("tree"),8192));}
	/**
	 * Resuming a receive requires the same peer and manifest hash, and the offered manifest must
	 * encode to the same JSON as the saved one. A supplied folder must equal the saved tree.
	 * Published files must still sit at their paths and re-read with their hash. Unfinished names
	 * must still be free. A leftover temporary document is deleted only if its name has the
	 * temporary prefix and the ".part" suffix.
	 */
	private Map<String,Object> restoreDestination(Map<String,Object> body,Uri supplied)throws Exception{Map<String,Object> offered=Wire.object(body.get("manifest"));String transferId=Wire.id(offered.get("transferId"));Map<String,Object> state=record(transferId);Wire.need(peer.equals(state.get("peerDeviceId"))&&Wire.hash(body.get("manifestHash")).equals(state.get("manifestHash")),"Продолжить можно только с прежним устройством и тем же списком файлов.");Receive value=loadReceive(transferId);Wire.need(peer.equals(value.boundPeer)&&value.manifestHash.equals(Wire.hash(body.get("manifestHash")))&&Wire.json(value.manifest).equals(Wire.json(Wire.object(body.get("manifest")))),"Продолжить можно только с прежним устройством и тем же списком файлов.");Wire.need(supplied==null||value.tree.equals(supplied),"Для продолжения выберите прежнюю папку.");for(Piece piece:value.pieces.values())if(piece.complete!=null){Wire.need(piece.published.equals(findPath(value.tree,piece.name)),"Сохранённый файл перемещён или изменён.");verifyPublished(piece.published,piece.size,piece.complete);}
		else{Wire.need(findPath(value.tree,piece.name)==null,"Имя файла уже занято. Выберите другую папку для новой передачи.");if(piece.pending!=null){String observed=display(piece.pending);Wire.need(observed.startsWith(".mouse-flash-")&&observed.endsWith(".part"),"Нужно проверить незавершённое сохранение файла.");Wire.need(DocumentsContract.deleteDocument(resolver,piece.pending),"Не удалось убрать незавершённый файл.");piece.pending=null;}}
		// The cleaned journal is saved before the receive becomes active. The returned offsets
		// tell the sender where each file continues.
		saveReceive(value);receive=value;return received(value);}
	private Map<String,Object> received(Receive value){List<Object> offsets=new ArrayList<>();for(Piece piece:value.pieces.values())offsets.add(Wire.obj("id",piece.id,"offset",piece.offset));return Wire.obj("receiveId",value.id,"folderName",display(treeRoot(value.tree)),"offsets",offsets);}
	/**
	 * Reports saved journals only, grouped by role.
	 */
	synchronized Map<String,Object> resumable(){return Wire.obj("send",inventory("send"),"receive",inventory("receive"));}
	synchronized List<Object> completed(){return inventory("complete");}
	/**
	 * Every piece must be verified and published before the list is handed to downloads under the
	 * transfer id.
	 */
	private void rememberDownload(Receive value)throws Exception{Wire.need(value.finished,"Transfer has not completed");List<Object> completedFiles=new ArrayList<>();for(Piece piece:value.pieces.values()){Wire.need(piece.complete!=null&&piece.published!=null,"Unverified received file");completedFiles.add(Wire.obj("id",piece.id,"path",piece.name,"size",piece.size,"sha256",piece.complete,"uri",piece.published.toString()));}downloads.completed(Wire.id(value.manifest.get("transferId")),value.manifestHash,value.tree,completedFiles);}
	/**
	 * Finds complete journals that downloads does not know yet, re-verifies each published file
	 * against its saved hash, then records it. Any failure just skips that directory. Uses the
	 * non-cleaning constructor, and try-with-resources closes it afterward.
	 */
	static void reconcileDownloads(Context context,String owner)throws Exception{try(FlashFiles files=new FlashFiles(context,owner,false)){File[] encryptedDirectories=files.root.listFiles();if(encryptedDirectories==null)return;for(File directory:encryptedDirectories){String transferId=directory.getName();if(!transferId.matches("[a-f0-9]{32}")||files.downloads.contains(transferId))continue;try{Map<String,Object> state=files.record(transferId);if(!"complete".equals(state.get("role")))continue;for(Object item:Wire.array(state.get("pieces")))Wire.need(Wire.object(item).get("complete")!=null&&Wire.object(item).get("published")!=null,"Unverified complete journal");Receive value=files.loadReceive(transferId);for(Piece piece:value.pieces.values()){Wire.need(piece.complete!=null&&piece.published!=null&&piece.published.equals(files.findPath(value.tree,piece.name)),"Completed file changed");files.verifyPublished(piece.published,piece.size,piece.complete);}files.rememberDownload(value);}
			catch(Exception ignored){}}}}
	/**
	 * Sorted newest first by modification time; at most 40 results.
	 */
	private List<Object> inventory(String requestedRole){live();List<Object> values=new ArrayList<>();File[] directories=root.listFiles();if(directories==null)return values;Arrays.sort(directories,(left,right)->Long.compare(right.lastModified(),left.lastModified()));
		// Unreadable or invalid journals are skipped. Receive entries get a fixed placeholder
		// folder name instead of a provider query.
		for(File directory:directories){if(values.size()>=40)break;if(!directory.getName().matches("[a-f0-9]{32}"))continue;try{Map<String,Object> state=record(directory.getName());if(!requestedRole.equals(state.get("role")))continue;Map<String,Object> manifest=Wire.object(state.get("manifest"));values.add(Wire.obj("transferId",manifest.get("transferId"),"manifestHash",state.get("manifestHash"),"peerDeviceId",state.get("peerDeviceId"),"totalBytes",manifest.get("totalBytes"),"fileCount",Wire.array(manifest.get("files")).size(),"folderName",requestedRole.equals("send")?null:"Выбранная папка"));}catch(Exception ignored){}}
		return values;}
	/**
	 * The role must match the caller's expectation. Any active state for this transfer is dropped
	 * first. For non-send roles, leftover temporary documents with the temporary prefix and
	 * ".part" suffix are deleted best-effort; published files are never touched.
	 */
	synchronized void forget(String transferId,String expectedRole)throws Exception{live();Map<String,Object> state=record(Wire.id(transferId));Wire.need(expectedRole.equals(state.get("role")),"Transfer role changed");if(source!=null&&source.transferId.equals(transferId))source=null;if(receive!=null&&transferId.equals(receive.manifest.get("transferId")))receive=null;if(!"send".equals(expectedRole))
		for(Object item:Wire.array(state.get("pieces"))){Map<String,Object> piece=Wire.object(item);if(piece.get("complete")==null&&piece.get("pending")!=null)try{Uri pending=Uri.parse((String)piece.get("pending"));String observed=display(pending);if(observed.startsWith(".mouse-flash-")&&observed.endsWith(".part"))DocumentsContract.deleteDocument(resolver,pending);}catch(Exception ignored){}}
			// Runs for every role and removes only the private directory, with its copies, parts
			// and journal.
			delete(new File(root,transferId));}
	/**
	 * Unbinds and drops both active transfers and clears the pause flag so live() passes again;
	 * the journals remain, so the transfers can be resumed.
	 */
	synchronized void pauseActive(){if(source!=null)source.bound=false;source=null;receive=null;pauseRequested=false;}
	/**
	 * Takes no lock, so it can interrupt a synchronized operation already running; that operation
	 * throws at its next live().
	 */
	void interruptActive(){pauseRequested=true;}
	/**
	 * Pauses only when the body names the active source or receive. Copying the fields to locals
	 * keeps each null check and comparison on the same object. && binds tighter than ||.
	 */
	void interruptGrant(Map<String,Object> body){Source localSource=source;Receive localReceive=receive;if(localSource!=null&&localSource.id.equals(body.get("sourceId"))||localReceive!=null&&localReceive.id.equals(body.get("receiveId")))pauseRequested=true;}
	/**
	 * A new receive requires that no transfer is active and that the body names the approved peer;
	 * resume requests go to restoreDestination.
	 */
	synchronized Map<String,Object> destination(Map<String,Object> body,Uri supplied)throws Exception{live();Wire.need(source==null&&receive==null,"Close the previous file selection");Wire.need(peer.equals(Wire.id(body.get("peerDeviceId"))),"Fresh session approval required");if(Boolean.TRUE.equals(body.get("resume")))return restoreDestination(body,supplied);Wire.need(supplied!=null&&"content".equals(supplied.getScheme())&&DocumentsContract.isTreeUri(supplied),"Choose a document folder");Map<String,Object> manifest=Wire.object(body.get("manifest"));Wire.keys(manifest,"v","transferId","files","directories","totalBytes");Wire.need(Wire.integer(manifest.get("v"))==1,"Bad manifest version");Wire.id(manifest.get("transferId"));List<Object> rawFiles=Wire.array(manifest.get("files"));
		// At most 1000 files and 1000 folders, and at least one item in all.
		List<Object> rawDirectories=Wire.array(manifest.get("directories"));Wire.need(rawFiles.size()+rawDirectories.size()>0&&rawFiles.size()<=1000&&rawDirectories.size()<=1000,"Phone supports at most 1000 files and 1000 folders per selection");Set<String> names=new HashSet<>();Set<String> ids=new HashSet<>();Set<String> fileNames=new HashSet<>();List<Object> normalizedFiles=new ArrayList<>();List<Object> normalizedDirectories=new ArrayList<>();Receive value=new Receive();value.id=FileCrypto.randomId();value.tree=supplied;value.boundPeer=peer;long total=0;String last=null;
		// Applies the same rules as record: unique ids, case-insensitively unique and strictly
		// ascending paths, and a running total checked against LIMIT. The normalized entries keep
		// only id, path and size.
		for(Object item:rawFiles){Map<String,Object> entry=Wire.object(item);Wire.keys(entry,"id","path","size");Piece piece=new Piece();piece.id=Wire.id(entry.get("id"));piece.name=relative(Wire.string(entry.get("path"),1024));piece.size=Wire.integer(entry.get("size"));Wire.need(ids.add(piece.id)&&names.add(piece.name.toLowerCase(Locale.ROOT))&&(last==null||last.compareTo(piece.name)<0),"Duplicate or unsorted file");last=piece.name;fileNames.add(piece.name.toLowerCase(Locale.ROOT));Wire.need(piece.size<=LIMIT,"Transfer exceeds limit");total+=piece.size;Wire.need(total<=LIMIT,"Transfer exceeds limit");value.pieces.put(piece.id,piece);normalizedFiles.add(Wire.obj("id",piece.id,"path",piece.name,"size",piece.size));}
		// Folders must be strictly ascending and share the lowercased name set with files.
		String previous=null;for(Object item:rawDirectories){String directory=relative(Wire.string(item,1024));Wire.need(names.add(directory.toLowerCase(Locale.ROOT))&&(previous==null||previous.compareTo(directory)<0),"Duplicate or unsorted folder");normalizedDirectories.add(directory);value.directories.add(directory);previous=directory;}
		// For "a/b/c.txt" this tests "a/b" and then "a"; no ancestor may be a listed file.
		for(String lowerName:names)for(int separator=lowerName.lastIndexOf('/');separator>=0;separator=lowerName.lastIndexOf('/',separator-1))Wire.need(!fileNames.contains(lowerName.substring(0,separator)),"File used as a parent");
		// Staging needs the total plus one BLOCK free. The manifest is rebuilt from the normalized
		// parts and hashed, and it must match the sender's manifestHash, so the sender must have
		// hashed exactly this canonical form.
		Wire.need(total==Wire.integer(manifest.get("totalBytes")),"Incorrect total size");Wire.need(root.getUsableSpace()>total+BLOCK,"Insufficient phone staging space");manifest=Wire.obj("v",1,"transferId",manifest.get("transferId"),"files",normalizedFiles,"directories",normalizedDirectories,"totalBytes",total);value.manifest=manifest;value.manifestHash=FileCrypto.hex(FileCrypto.sha(Wire.bytes(Wire.json(value.manifest))));Wire.need(value.manifestHash.equals(Wire.hash(body.get("manifestHash"))),"Manifest checksum changed");
		// No target name may already exist in the chosen folder.
		for(Piece piece:value.pieces.values())Wire.need(findPath(supplied,piece.name)==null,"В папке уже есть файл с таким именем. Выберите другую папку.");
		// With create false this only looks folders up. It fails if a name exists as a file or in
		// a different case; nothing is created until finish.
		for(String directory:value.directories)directory(supplied,directory,false);
		// The folder is probed only when there are files to publish. The transfer directory is
		// made after all checks pass, and the journal is saved before the receive becomes active.
		if(!value.pieces.isEmpty())probePublication(supplied);live();value.directory=newTransfer(Wire.id(manifest.get("transferId")));for(Piece piece:value.pieces.values())piece.file=new File(value.directory,piece.id+".part");saveReceive(value);receive=value;return received(value);}
	/**
	 * pause is handled before live(), so it works while paused. bind-peer journals the peer before
	 * marking the source bound. write-block is strictly sequential and aligned: with size
	 * 2_500_000 at offset 2_097_152 the block is 402_848 bytes. Data is synced before the
	 * checkpoint names it. complete-file returns early if the file is already done. Otherwise it
	 * journals the temporary document as pending, copies, verifies, renames, verifies again and
	 * journals completion; on failure before completion it deletes the temporary document.
	 */
	synchronized Map<String,Object> call(String operation,Map<String,Object> body)throws Exception{if(operation.equals("pause")){if(source!=null&&source.id.equals(body.get("sourceId"))){source.bound=false;source=null;}if(receive!=null&&receive.id.equals(body.get("receiveId")))receive=null;pauseRequested=false;return Wire.obj("ok",true);}live();if(operation.equals("bind-peer")){Source value=source(body);Wire.need(peer.equals(Wire.id(body.get("peerDeviceId")))&&(value.boundPeer==null||value.boundPeer.equals(peer)),"Wrong approved peer");value.boundPeer=peer;saveSource(value);value.bound=true;return Wire.obj("ok",true);}else if(operation.equals("read-block")){Source value=source(body);SendFile file=value.files.get(body.get("fileId"));Wire.need(value.bound&&file!=null,"Unknown source grant");long offset=Wire.integer(body.get("offset"));long length=Wire.integer(body.get("length"));Wire.need(length>0&&length<=BLOCK&&offset+length<=file.size,"Invalid source range");byte[] bytes=new byte[(int)length];try(RandomAccessFile disk=new RandomAccessFile(file.file,"r")){Wire.need(disk.length()==file.size,"Source changed");disk.seek(offset);disk.readFully(bytes);}live();return Wire.obj("data",Wire.b64(bytes),"sha256",FileCrypto.hex(FileCrypto.sha(bytes)));}else if(operation.equals("source-hash")){Source value=source(body);SendFile file=value.files.get(body.get("fileId"));Wire.need(value.bound&&file!=null,"Unknown source grant");Map<String,Object> current=hash(file.file);Wire.need(file.size==Wire.integer(current.get("size"))&&file.hash.equals(current.get("sha256")),"Source changed");return current;}else if(operation.equals("write-block")){Receive value=receive(body);Piece piece=piece(value,body);long offset=Wire.integer(body.get("offset"));byte[] block=Wire.un64(body.get("data"),1,BLOCK);Wire.need(piece.complete==null&&piece.offset==offset&&offset%BLOCK==0&&block.length==Math.min((long)BLOCK,piece.size-offset),"Invalid write order");String blockHash=Wire.hash(body.get("sha256"));Wire.need(FileCrypto.hex(FileCrypto.sha(block)).equals(blockHash),"Block checksum mismatch");try(RandomAccessFile disk=new RandomAccessFile(piece.file,"rw")){Wire.need(disk.length()==offset,"Staging file changed");disk.seek(offset);disk.write(block);disk.getFD().sync();}live();atomic(new File(value.directory,piece.id+".checkpoint"),Wire.obj("offset",offset+block.length,"sha256",blockHash));piece.offset=offset+block.length;return Wire.obj("id",piece.id,"offset",piece.offset);}else if(operation.equals("complete-file")){Receive value=receive(body);Piece piece=piece(value,body);Wire.need(piece.offset==piece.size,"Incomplete file");String expected=Wire.hash(body.get("sha256"));if(piece.complete!=null){Wire.need(expected.equals(piece.complete)&&piece.published!=null,"Final checksum changed");verifyPublished(piece.published,piece.size,expected);return Wire.obj("id",piece.id,"ok",true);}if(piece.size==0)try(FileOutputStream empty=new FileOutputStream(piece.file)){empty.getFD().sync();}Map<String,Object> current=hash(piece.file);Wire.need(Wire.integer(current.get("size"))==piece.size&&expected.equals(current.get("sha256")),"Final checksum mismatch");int index=piece.name.lastIndexOf('/');String temporaryName=(index<0?"":piece.name.substring(0,index+1))+".mouse-flash-"+value.id+"-"+piece.id+".part";Uri temporary=createFile(value.tree,temporaryName);piece.pending=temporary;saveReceive(value);try{publicationFlags(temporary);try(ParcelFileDescriptor descriptor=resolver.openFileDescriptor(temporary,"w");InputStream in=new FileInputStream(piece.file)){Wire.need(descriptor!=null,"Destination unavailable");try(FileOutputStream out=new FileOutputStream(descriptor.getFileDescriptor())){byte[] buffer=new byte[65536];int count;while((count=in.read(buffer))!=-1){live();out.write(buffer,0,count);}out.getFD().sync();}}verifyPublished(temporary,piece.size,expected);live();temporary=renameOwned(value.tree,temporary,piece.name);verifyPublished(temporary,piece.size,expected);live();piece.published=temporary;piece.complete=expected;piece.pending=null;saveReceive(value);return Wire.obj("id",piece.id,"ok",true);}catch(Exception cause){if(piece.complete==null){try{DocumentsContract.deleteDocument(resolver,temporary);}catch(Exception ignored){}piece.pending=null;try{saveReceive(value);}catch(Exception ignored){}}throw cause;}}else if(operation.equals("finish")){if(body.get("sourceId")!=null){Source value=source(body);Wire.need(value.bound,"Source not approved");delete(value.directory);source=null;}else{Receive value=receive(body);List<Object> received=new ArrayList<>();for(Piece piece:value.pieces.values()){Wire.need(piece.complete!=null,"Unverified file");received.add(Wire.obj("id",piece.id,"size",piece.size,"sha256",piece.complete));}
		// In finish, a bound source deletes its private copies. A receive needs every file
		// verified. It creates the folders, then journals itself as complete before recording the
		// download, then deletes the part files and checkpoints; the journal is kept, so
		// completed() lists it.
		for(String directory:value.directories)directory(value.tree,directory,true);value.finished=true;saveReceive(value);rememberDownload(value);for(Piece piece:value.pieces.values()){piece.file.delete();new AtomicFile(new File(value.directory,piece.id+".checkpoint")).delete();}receive=null;}return Wire.obj("ok",true);}throw new IllegalArgumentException("Unknown file operation");}
	/**
	 * The body must name the active source's session id.
	 */
	private Source source(Map<String,Object> body){Wire.need(source!=null&&source.id.equals(body.get("sourceId")),"Unknown selected source");return source;}
	/**
	 * The body must name the active receive's session id.
	 */
	private Receive receive(Map<String,Object> body){Wire.need(receive!=null&&receive.id.equals(body.get("receiveId")),"Unknown selected destination");return receive;}
	/**
	 * Looks the piece up by fileId; an unknown id fails.
	 */
	private Piece piece(Receive value,Map<String,Object> body){Piece piece=value.pieces.get(body.get("fileId"));Wire.need(piece!=null,"Unknown file");return piece;}
	private Map<String,Object> hash(File file)throws Exception{try(InputStream input=new FileInputStream(file)){return hash(input);}}
	/**
	 * Streams in 64 KiB chunks, calling live() on each so a pause interrupts it, and caps the size
	 * at LIMIT.
	 */
	private Map<String,Object> hash(InputStream input)throws Exception{Wire.need(input!=null,"File unavailable");MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[] buffer=new byte[65536];long total=0;int count;while((count=input.read(buffer))!=-1){live();digest.update(buffer,0,count);total+=count;Wire.need(total<=LIMIT,"File too large");}return Wire.obj("size",total,"sha256",FileCrypto.hex(digest.digest()));}
	/**
	 * The path must be non-empty, at most 1024 UTF-8 bytes and already NFC, with no backslash,
	 * control characters or <>:"|?*. Each component must be non-empty, not "." or "..", not end in
	 * a dot or space, be at most 240 bytes, and not be the reserved partials name or a device name
	 * such as con or com1.txt. The input is returned unchanged.
	 */
	static String relative(String path){Wire.need(path!=null&&!path.isEmpty()&&Wire.bytes(path).length<=1024&&java.text.Normalizer.normalize(path,java.text.Normalizer.Form.NFC).equals(path)&&!java.util.regex.Pattern.compile("[\\\\\\x00-\\x1f\\x7f<>:\"|?*]").matcher(path).find(),"Unsafe file name");for(String part:path.split("/",-1))Wire.need(!part.isEmpty()&&!part.equals(".")&&!part.equals("..")&&!part.endsWith(".")&&!part.endsWith(" ")&&Wire.bytes(part).length<=240&&!part.equalsIgnoreCase(".mouse-flash-partials")&&!part.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])(?:\\..*)?"),"Unsafe path component");return path;}
	private Uri treeRoot(Uri tree){return DocumentsContract.buildDocumentUriUsingTree(tree,DocumentsContract.getTreeDocumentId(tree));}
	/**
	 * Returns a fixed folder placeholder when the query fails or finds no row.
	 */
	private String display(Uri document){try(Cursor cursor=resolver.query(document,new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst())return cursor.getString(0);}catch(Exception ignored){}return "Выбранная папка";}
	/**
	 * Matches children case-insensitively. A second match, or a match in a different case, fails.
	 * With folder set, the match must be a directory. Returns null when nothing matches.
	 */
	private Uri child(Uri tree,Uri parent,String name,boolean folder)throws Exception{Uri results=DocumentsContract.buildChildDocumentsUriUsingTree(tree,DocumentsContract.getDocumentId(parent));Uri found=null;try(Cursor cursor=resolver.query(results,new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_DISPLAY_NAME,DocumentsContract.Document.COLUMN_MIME_TYPE},null,null,null)){Wire.need(cursor!=null,"Folder provider unavailable");while(cursor.moveToNext()){String actual=cursor.getString(1);if(actual!=null&&actual.equalsIgnoreCase(name)){Wire.need(found==null&&actual.equals(name),"Ambiguous destination names");if(folder)Wire.need(DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)),"File used as folder");found=DocumentsContract.buildDocumentUriUsingTree(tree,cursor.getString(0));}}}return found;}
	/**
	 * Walks the components from the tree root. With create false it returns null at the first
	 * missing folder; with create true it creates that folder and checks that the provider kept
	 * the exact name.
	 */
	private Uri directory(Uri tree,String path,boolean create)throws Exception{Uri current=treeRoot(tree);if(path.isEmpty())return current;for(String item:relative(path).split("/")){live();Uri found=child(tree,current,item,true);if(found==null){if(!create)return null;current=DocumentsContract.createDocument(resolver,current,DocumentsContract.Document.MIME_TYPE_DIR,item);Wire.need(current!=null&&item.equals(display(current)),"Could not create exact destination folder");}
	else current=found;}return current;}
	/**
	 * Resolves the parent without creating it; returns null if any ancestor or the file itself is
	 * missing.
	 */
	private Uri findPath(Uri tree,String path)throws Exception{int index=path.lastIndexOf('/');Uri parent=directory(tree,index<0?"":path.substring(0,index),false);return parent==null?null:child(tree,parent,path.substring(index+1),false);}
	/**
	 * Creates the parent folders, refuses a name that already exists, and deletes the new document
	 * if its display name differs from the one requested.
	 */
	private Uri createFile(Uri tree,String path)throws Exception{int index=path.lastIndexOf('/');String name=path.substring(index+1);Uri parent=directory(tree,index<0?"":path.substring(0,index),true);Wire.need(child(tree,parent,name,false)==null,"В папке уже есть файл с таким именем. Выберите другую папку.");Uri created=DocumentsContract.createDocument(resolver,parent,"application/octet-stream",name);Wire.need(created!=null,"Cannot create destination document");if(!name.equals(display(created))){try{DocumentsContract.deleteDocument(resolver,created);}catch(Exception ignored){}
	throw new IllegalArgumentException("Provider renamed destination; transfer refused");}return created;}
	// The document must support both delete and rename so a temporary file can be published or removed.
	private void publicationFlags(Uri document)throws Exception{boolean acceptsAtomicReplace=false;try(Cursor cursor=resolver.query(document,new String[]{DocumentsContract.Document.COLUMN_FLAGS},null,null,null)){acceptsAtomicReplace=cursor!=null&&cursor.moveToFirst()&&(cursor.getInt(0)&(DocumentsContract.Document.FLAG_SUPPORTS_DELETE|DocumentsContract.Document.FLAG_SUPPORTS_RENAME))==(DocumentsContract.Document.FLAG_SUPPORTS_DELETE|DocumentsContract.Document.FLAG_SUPPORTS_RENAME);}
	Wire.need(acceptsAtomicReplace,"Эта папка не поддерживает безопасное завершение передачи. Выберите другую папку на устройстве.");}
	/**
	 * The final name must be free just before the rename. If the provider reports a different name
	 * afterward, the renamed document is deleted and the call fails.
	 */
	private Uri renameOwned(Uri tree,Uri temporary,String path)throws Exception{Wire.need(findPath(tree,path)==null,"В папке уже есть файл с таким именем. Выберите другую папку.");String expectedName=path.substring(path.lastIndexOf('/')+1);Uri published=DocumentsContract.renameDocument(resolver,temporary,expectedName);Wire.need(published!=null,"Папка не подтвердила сохранение файла.");if(expectedName.equals(display(published)))return published;try{DocumentsContract.deleteDocument(resolver,published);}catch(Exception ignored){}
		throw new IllegalArgumentException("Имя файла занято. Выберите другую папку.");}
	/**
	 * Rereads the document through the provider and compares both its size and its SHA-256.
	 */
	private void verifyPublished(Uri document,long size,String sha256)throws Exception{try(InputStream input=resolver.openInputStream(document)){Map<String,Object> current=hash(input);Wire.need(Wire.integer(current.get("size"))==size&&sha256.equals(current.get("sha256")),"Published document readback mismatch");}}
	// Creates, writes, renames and deletes an empty probe file to check that the folder supports the full publication flow.
	private void probePublication(Uri tree)throws Exception{String temporaryName=".mouse-flash-check-"+FileCrypto.randomId();Uri temporary=createFile(tree,temporaryName+".part");try{publicationFlags(temporary);try(ParcelFileDescriptor descriptor=resolver.openFileDescriptor(temporary,"w")){Wire.need(descriptor!=null,"Папка недоступна.");try(FileOutputStream output=new FileOutputStream(descriptor.getFileDescriptor())){output.getFD().sync();}}
	// temporary is reassigned after the rename, so both deletions target the current document. A
	// folder that refuses the deletion is rejected, on failure and on success alike.
	temporary=renameOwned(tree,temporary,temporaryName+".ready");verifyPublished(temporary,0,FileCrypto.hex(FileCrypto.sha(new byte[0])));}catch(Throwable error){Wire.need(DocumentsContract.deleteDocument(resolver,temporary),"Папка не позволяет убрать временный файл. Выберите другую папку.");throw error;}Wire.need(DocumentsContract.deleteDocument(resolver,temporary),"Папка не позволяет убрать временный файл. Выберите другую папку.");}
	/**
	 * Sets only closed; the active transfer stays, but every operation now fails at live().
	 */
	void stopWrites(){closed=true;}
	@Override public void close(){closed=true;pauseActive();}
	/**
	 * Does not follow symbolic links: a link is deleted itself, but its target is not listed.
	 * Deletion failures are ignored.
	 */
	private static void delete(File file){if(!java.nio.file.Files.isSymbolicLink(file.toPath())){File[] children=file.listFiles();if(children!=null)for(File child:children)delete(child);}file.delete();}
	/**
	 * Removes matching cache entries; this is separate from the per-profile root.
	 */
	static void cleanAbandoned(Context context){File[] files=context.getCacheDir().listFiles();if(files!=null)for(File file:files)if(file.getName().matches("home-flash-[a-f0-9]{32}"))delete(file);}
	/**
	 * id is a per-session handle, and transferId names the directory. bound is set only by
	 * bind-peer and cleared on pause; read-block, source-hash and finish require it. The
	 * LinkedHashMap keeps manifest order.
	 */
	static final class Source{File directory;String id;String transferId;Map<String,Object> manifest;String manifestHash;String boundPeer;boolean bound;Map<String,SendFile>files=new LinkedHashMap<>();}
	/**
	 * file is the private snapshot, and hash is its hex SHA-256.
	 */
	static final class SendFile{String id;String name;long size;File file;String hash;}
	/**
	 * finished is set by finish or loaded from a journal whose role is "complete".
	 */
	static final class Receive{File directory;String id;Map<String,Object>manifest;String manifestHash;String boundPeer;Uri tree;boolean finished=false;Map<String,Piece>pieces=new LinkedHashMap<>();List<String>directories=new ArrayList<>();}
	/**
	 * offset is the next byte expected and equals size when the file is done. A non-null complete
	 * holds the verified hash and means the file is published. pending is the temporary document
	 * used while publishing.
	 */
	static final class Piece{String id;String name;long size;long offset;String complete;File file;Uri pending;Uri published;}
}
