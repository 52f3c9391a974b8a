/*
 * Loads, caches and pools resources through one shared instance. fetchModel looks a path up in
 * memory, then in the record-store file system under /resor, then in the jar. On a critical miss
 * it builds an empty resource by file extension and asks the server for its data. parseModel turns
 * a stream into a concrete Resource from its int header. cacheResource files results into a pinned
 * table or an expiring table keyed by bare file name, and splits packs into their members.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceCache {
	/**
	 * Shared instance; PackModel.readBody and openJarResource both go through it.
	 */
	public static final ResourceCache instance = new ResourceCache();
	public static boolean debug = false;
	public Thread cleanerThread;
	/**
	 * Models created by newModel; getActiveModels exposes this vector within the package.
	 */
	private Vector activeModels = new Vector();
	/**
	 * Resources with cacheMode 1, keyed by bare file name; evictExpired, removeModel and
	 * clearModels never touch this table.
	 */
	private Hashtable pinnedModels = new Hashtable();
	/**
	 * Every other cached resource, keyed by bare file name and subject to evictExpired.
	 */
	private Hashtable cachedModels = new Hashtable();
	/**
	 * Idle time after which evictExpired drops a model: 600000 ms is ten minutes.
	 */
	private int expireMillis = 600000;
	/**
	 * Maps a pool name to a Hashtable of key to Resource, filled by getPooledModel.
	 */
	private Hashtable pools = new Hashtable();
	private PoolSizeTable poolSizes = new PoolSizeTable();
	public Packet server;

	/**
	 * Optional jar subfolder tried before the plain path in openJarResource; empty means none.
	 */
	private static String resourcePrefix = "";
	private static boolean resourcePrefixDisabled = false;
	/**
	 * Opened lazily by getFileSystem and reused by every later record-store call.
	 */
	private static RecordFileSystem fileSystem = null;
	/**
	 * Base record store name; numbered variants such as storeName#2 are made when a store fails to
	 * open.
	 */
	public static String storeName = "modeldb";

	static {
		"0123456789abcdef".getBytes();
	}

	/**
	 * Members already saved in the record store replace the versions parsed from the pack, so
	 * saved copies win over packed ones.
	 */
	public final PackModel loadPack(String filePath) {
		PackModel pack = (PackModel) fetchModel(filePath, true, true);
		Hashtable bundled = pack.getResources();
		Enumeration keys = bundled.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Resource loaded = loadFromRms(key, true);
			if (loaded != null) {
				bundled.put(key, loaded);
			}
		}
		return pack;
	}

	public final Resource loadModel(String filePath) {
		return fetchModel(filePath, true, true);
	}

	public final Resource load(String filePath) {
		return fetchModel(filePath, true, true);
	}

	/**
	 * If targetKey is not found, sourceKey's model is copied with copy(null, true), renamed to the
	 * target's file name, cached under targetKey and requested from the server. If targetKey is
	 * found, copy(null, false) of it is returned.
	 */
	public final Resource loadModelAs(String targetKey, String sourceKey) {
		Resource existing;
		Resource copy;
		if ((existing = this.findModel(targetKey, true)) == null) {
			copy = this.findModel(sourceKey, true).copy(null, true);
			copy.name = fileName(targetKey);
			cacheResource(targetKey, copy);
			sendToServer(copy);
		} else {
			copy = existing.copy(null, false);
		}
		return copy;
	}

	/**
	 * Returns a cached model if there is one. Otherwise it builds an empty model from the
	 * extension, caches it, tracks it in activeModels and starts the reloader thread on the first
	 * call only.
	 */
	public final Resource newModel(String filePath) {
		Resource existing = this.lookupCached(filePath);
		if (existing != null) {
			return existing;
		}
		Resource fresh = newModelForFile(filePath);
		cacheResource(filePath, fresh);
		this.activeModels.addElement(fresh);
		if (this.cleanerThread == null) {
			this.cleanerThread = new Thread(new ResourceReloader(this));
			this.cleanerThread.start();
		}
		return fresh;
	}

	public final Resource getModel(String filePath) {
		return this.findModel(filePath, true);
	}

	/**
	 * critical is passed as fetchModel's cache flag while fetchModel's own critical flag is false,
	 * so a miss here logs and returns null instead of creating a placeholder.
	 */
	public final Resource findModel(String filePath, boolean critical) {
		Resource res = this.fetchModel(filePath, false, critical);
		if (res == null) {
			ConsoleForm.logInfo("\u672a\u83b7\u53d6\u5ba2\u6237\u7aef\u8d44\u6e90 " + filePath);
		}
		return res;
	}

	/**
	 * Lookup order is memory, record store, jar, then placeholder; the first hit wins, so a saved
	 * record-store copy shadows the jar copy.
	 */
	private Resource fetchModel(String filePath, boolean critical, boolean cache) {
		if (filePath == null) {
			return null;
		}
		Resource cached = this.lookupCached(filePath);
		if (cached != null) {
			ConsoleForm.logTrace("\u83b7\u53d6\u5230\u7f13\u5b58\u8d44\u6e90 " + filePath);
			return cached;
		}
		cached = this.loadFromRms(filePath, cache);
		if (cached != null) {
			return cached;
		}
		cached = this.loadFromJar(filePath, cache);
		if (cached != null) {
			return cached;
		}
		// The placeholder is an empty model of the type implied by the extension, requested from
		// the server. For a recognised extension the caller therefore gets a non-null object at
		// once.
		if (critical) {
			cached = newModelForFile(filePath);
			if (cache) {
				this.cacheResource(filePath, cached);
			}
			this.sendToServer(cached);
		}
		return cached;
	}

	public final Resource readModelBytes(byte[] data) {
		return readNamedModelBytes(null, data);
	}

	/**
	 * A non-null name also caches the result under that name, which is how pack members enter the
	 * cache.
	 */
	public final Resource readNamedModelBytes(String name, byte[] data) {
		return readNamedModelStream(name, Resource.toInputStream(data));
	}

	public final Resource readModelStream(InputStream in) {
		return this.readNamedModelStream(null, in);
	}

	private Resource readNamedModelStream(String name, InputStream in) {
		Resource main = null;
		try {
			// For .png names the image type is forced and no header int is read from the stream;
			// every other name reads its type from the stream.
			if (name != null && name.endsWith(".png")) {
				main = parseModel(in, -1991225785);
			} else {
				main = parseModel(in, -1);
			}
			if (name != null) {
				this.cacheResource(name, main);
			}
		} catch (Exception e) {
			ConsoleForm.logError("getResource\u5f02\u5e38 " + name, e);
		}

		return main;
	}

	/**
	 * type -1 means the header int is read from the stream; the second constructor argument is
	 * true only when the caller supplied the type.
	 */
	private static Resource parseModel(InputStream in, int type) throws Exception {
		DataInputStream ds = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
		boolean typed = type == -1;
		boolean check = true;
		try {
			if (typed) {
				type = ds.readInt();
			}
			switch (type) {
			case -1991225785:
				return new ImageResource(ds);
			case 1095650644:
				return new Animation(ds, !typed);
			case 1112494660:
				return new TileBoard(ds, !typed);
			case 1112757325:
			case 1113083212:
			case 1195594579:
				return new DataModel(ds, !typed);
			case 1129336391:
				return new CompressedPngModel(ds, !typed);
			case 1129860428:
				return new ResourceTable(ds, !typed);
			case 1346454347:
				return new PackModel(ds, !typed);
			case 1346458702:
				return new BitmapFont(ds, !typed);
			case 1397772880:
				return new PropertySet(ds, !typed);
			default:
				// unknown headers return without reading the trailing int
				check = false;
				return null;
			}
		} catch (Exception e) {
			ConsoleForm.logError("createModel with header " + type, e);
			check = false;
			// The caught exception is logged, then rethrown as a plain Exception naming the
			// header.
			throw new Exception("createModel with header " + type);
		} finally {
			try {
				// After a successful parse of a headered stream, one trailing int is consumed. An
				// error here is only logged, so the parsed resource is still returned.
				if (typed && check) {
					ds.readInt();
				}
			} catch (Exception e) {
				ConsoleForm.logError("EOF with header " + type, e);
			}
		}
	}

	/**
	 * lastUsed is stamped even when key is null, and then nothing is stored. cacheMode 1 goes to
	 * the pinned table, any other mode to the expiring one.
	 */
	public final void cacheModel(String key, Resource model) {
		model.lastUsed = System.currentTimeMillis();
		if (key == null) {
			return;
		}
		String fileName = fileName(key);
		if (model.cacheMode == 1) {
			this.pinnedModels.put(fileName, model);
		} else {
			this.cachedModels.put(fileName, model);
		}
	}

	/**
	 * A model survives only if it is not released, was used within expireMillis, and has a
	 * cacheMode other than 0 or 2; all others are removed by name.
	 */
	public final void evictExpired() {
		this.cachedModels.size();
		Enumeration enm = this.cachedModels.elements();
		while (enm.hasMoreElements()) {
			Resource model = (Resource) enm.nextElement();
			if (!model.released && System.currentTimeMillis() - model.lastUsed < (long) this.expireMillis
					&& model.cacheMode != 2 && model.cacheMode != 0) {
				continue;
			}
			removeModel(model.name);
		}
		// Below 204800 bytes (200 KB) of free heap the whole expiring table is dropped; pinned
		// models are kept.
		if (Runtime.getRuntime().freeMemory() < 204800) {
			this.cachedModels.clear();
		}
	}

	/**
	 * A pack itself is never cached: each member is cached under its own key instead. Resources
	 * with cacheMode 0 are not cached at all.
	 */
	private void cacheResource(String path, Resource resource) {
		if (path == null || resource == null) {
			return;
		}
		try {
			if (resource instanceof PackModel) {
				PackModel pack = (PackModel) resource;
				Enumeration keys = pack.getResources().keys();
				Enumeration values = pack.getResources().elements();
				while (keys.hasMoreElements()) {
					this.cacheResource((String) keys.nextElement(), (Resource) values.nextElement());
				}
				return;
			}
			if (resource.cacheMode != 0) {
				cacheModel(path, resource);
			}
		} catch (Exception e) {
			ConsoleForm.logError("tryCacheResource " + path + " " + resource.name, e);
		}
	}

	/**
	 * Pinned entries take precedence over expiring ones; any hit calls acquire() before it is
	 * returned.
	 */
	private Resource lookupCached(String path) {
		String fileName = fileName(path);
		Resource cached = (Resource) this.pinnedModels.get(fileName);
		if (cached == null) {
			cached = (Resource) this.cachedModels.get(fileName);
		}
		if (cached != null) {
			cached.acquire();
		}
		return cached;
	}

	/**
	 * Only the expiring table is touched, after the path is reduced to its file name.
	 */
	public final boolean removeModel(String path) {
		String fileName = fileName(path);
		if ((Resource) this.cachedModels.remove(fileName) != null) {
			return true;
		}
		return false;
	}

	public final void clearModels() {
		this.cachedModels.clear();
	}

	public final void setPoolSize(String file, int size) {
		this.poolSizes.put(file, size);
	}

	public final void clearPools() {
		this.pools.clear();
	}

	/**
	 * Throws when no positive size was set for file. A hit is acquired. When the pool holds size
	 * entries and grow is set, the first released entry is swapped for key's fetched model and
	 * dropped from the cache. If no entry is released, the entry at a random enumeration position
	 * is returned and key is not stored. In all other cases key is fetched and added.
	 */
	public final Resource getPooledModel(String file, String key, boolean grow)
    {
    	int size = this.poolSizes.getInt(file);
        if (size <= 0)
        {
            throw new RuntimeException(file + "缓存资源组大小非法或未指定");
        }
        else
        {
        	Hashtable dict = (Hashtable)this.pools.get(file);
            if (dict == null)
            {
                dict = new Hashtable();
                this.pools.put(file, dict);
            }
            Resource res = (Resource)dict.get(key);
            if (res != null)
            {
                res.acquire();
            }
            else if (dict.size() >= size && grow)
            {
            	if (grow) {
	                int randomOffset = RectUtil.nextRandom(size);
	                int counter = 0;
	                Resource fallback = null;
	                Enumeration enumer = dict.elements();
	            	while (enumer.hasMoreElements()) {
	            		Resource pooled = (Resource)enumer.nextElement();
	                    if (pooled.released)
	                    {
	                        dict.remove(pooled.name);
	                        res = this.fetchModel(key, true, true);
	                        dict.put(key, res);
	                        this.removeModel(pooled.name);
	                        break;
	                    }
	
	                    // counter follows enumeration order, so the fallback is whichever entry
	                    // sits at position randomOffset.
	                    if (counter == randomOffset)
	                    {
	                        fallback = pooled;
	                    }
	
	                    ++counter;
	                }
	
	                if (res == null)
	                {
	                    res = fallback;
	                }
                }
            }
            else
            {
                res = this.fetchModel(key, true, true);
                dict.put(key, res);
            }

            return res;
        }
    }

    /**
     * Calls release() on the entry but leaves it in the pool; getPooledModel replaces entries
     * whose released flag is set.
     */
    public final void releasePooled(String pool, String key)
    {
    	Hashtable dict = (Hashtable)this.pools.get(pool);
        if (dict == null)
        {
            return;
        }
        Resource res = (Resource)dict.get(key);
        if (res != null)
        {
            res.release();
        }
    }

    /**
     * Copies the pool into a Vector so a random index can be used; an empty or unknown pool gives
     * null.
     */
    public final Resource randomPooledModel(String pool)
    {
    	Vector list = new Vector();
    	Hashtable dict = (Hashtable)this.pools.get(pool);
        if (dict == null)
        {
            return null;
        }

        Enumeration enumer = dict.elements();

        while (enumer.hasMoreElements())
        {
            list.addElement((Resource)enumer.nextElement());
        }

        if (list.size() == 0)
        {
            return null;
        }
        return (Resource)list.elementAt(RectUtil.nextRandom(list.size()));
    }

    /**
     * Writes under resor/, the folder openRmsResource reads, so saved bytes are found by the next
     * fetch that misses memory; failures are logged and return false.
     */
    public final synchronized boolean saveResource(String name, byte[] data)
    {
        try
        {
            getFileSystem().createFile("resor/" + name).write(data);
            return true;
        }
        catch (Exception exception)
        {
            ConsoleForm.logError("保存" + name + "到rms异常", exception);
            return false;
        }
    }

    /**
     * Same as saveResource but without the resor/ folder.
     */
    public final synchronized boolean saveRmsRecord(String recordName, byte[] data)
    {
        try
        {
            getFileSystem().createFile(recordName).write(data);
            return true;
        }
        catch (Exception exception)
        {
            ConsoleForm.logError("保存" + recordName + "到rms异常", exception);
            return false;
        }
    }

    /**
     * Deletes the whole /resor folder; returns -1 when that succeeds and the error's code
     * otherwise.
     */
    public static int deleteRmsResources()
    {
        try
        {
        	((getFileSystem()).getEntry("/resor")).delete();
            return -1;
        }
        catch (RecordStoreError error)
        {
        	ConsoleForm.logTrace("删除rms资源异常", error);
            return error.code;
        }
    }

    /**
     * Calls sync(reset) on the file system; with reset true the /resor folder is made again
     * afterwards.
     */
    public static boolean syncRms(boolean reset)
    {
        try
        {
        	(getFileSystem()).sync(reset);

            if (reset)
            {
            	(getFileSystem()).makeDirectory("/resor");
            }
            return true;
        }
        catch (Exception exception)
        {
        	ConsoleForm.logTrace("syncRmsResource异常 " + reset, exception);
            return false;
        }
    }

    /**
     * A missing record gives null, so fetchModel moves on to the jar; the stream is closed in
     * every case.
     */
    private Resource loadFromRms(String file, boolean cache)
    {
    	InputStream stream = openRmsResource(file);
        if (stream == null)
        {
            return null;
        }
        Resource resource = null;
        try
        {
            int header = -1;

            if (file.endsWith(".png"))
            {
                header = -1991225785;
            }

            resource = parseModel(stream, header);

            if (file.endsWith(".png"))
            {
                resource.name = fileName(file);
            }

            if (cache)
            {
                this.cacheResource(file, resource);
            }
        }
        catch (Exception exception)
        {
            ConsoleForm.logError("getResourceFromRms异常" + file, exception);
            return resource;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ioexception) {}
        }
        return resource;
    }

    private Resource loadFromJar(String file, boolean cache)
    {
    	InputStream stream = openJarResource(file);
        if (stream == null)
        {
            return null;
        }
        Resource resource = null;
        try
        {
            int header = -1;

            if (file.endsWith(".png"))
            {
                header = -1991225785;
            }

            resource = parseModel(stream, header);

            if (file.endsWith(".png"))
            {
                resource.name = fileName(file);
            }

            if (cache)
            {
                this.cacheResource(file, resource);
            }
        }
        catch (Exception exception)
        {
            ConsoleForm.logError("getResourceFromJar异常 " + file, exception);
            return resource;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ioexception) {}
        }
        return resource;
    }

    /**
     * Builds an empty resource of the type chosen by the file extension and names it with the bare
     * file name; an unsupported extension is logged and gives null.
     */
    public static Resource newModelForFile(String file)
    {
        Resource resource = null;

        if (file.endsWith(".pack"))
        {
            resource = PackModel.createPack(file);
        }
        else if (file.endsWith(".png"))
        {
            resource = ImageResource.create(file);
        }
        else if (file.endsWith(".cpng"))
        {
            resource = CompressedPngModel.create(file);
        }
        else if (file.endsWith(".anmt"))
        {
            resource = Animation.create(file);
        }
        else if (file.endsWith(".bprp"))
        {
            resource = PropertySet.create(file);
        }
        else if (file.endsWith(".cxml"))
        {
            resource = ResourceTable.create(file);
        }
        else if (file.endsWith(".patn"))
        {
            resource = BitmapFont.create(file);
        }
        else if (file.endsWith(".bord"))
        {
            resource = TileBoard.create(file);
        }
        else if (file.endsWith(".bxml"))
        {
        	resource = new DataModel();
            resource.name = file;
        }
        else
        {
            ConsoleForm.logError("不支持的Model类型" + file);
        }

        if (resource != null)
        {
            resource.name = fileName(file);
        }

        return resource;
    }

    /**
     * Returns everything after the last '/': a/b/c.png gives c.png, and a name without '/' is
     * returned whole because lastIndexOf gives -1.
     */
    private static String fileName(String file)
    {
        return file.substring(file.lastIndexOf('/') + 1);
    }

    /**
     * Sends the resource's name and the resource prefix in one packet, with the resource attached
     * as the packet's interceptor; errors are logged, not thrown.
     */
    private void sendToServer(Resource resource)
    {
        if (resource == null)
        {
            return;
        }

        try
        {
        	Packet packet = Connection2.obtainPacket(server);
            packet.writeString(resource.name);
            packet.writeString(resourcePrefix);
            packet.interceptor = resource;
            packet.send();
            return;
        }
        catch (Exception exception)
        {
            ConsoleForm.logError("从服务器获取" + resource.name + "异常", exception);
        }
    }

    public final void sendAllToServer(Resource[] resources)
    {
        for (int i = 0; i < resources.length; i++)
        {
            this.sendToServer(resources[i]);
        }
    }

    public static void setResourcePrefix(String prefix)
    {
    	ResourceCache.resourcePrefix = prefix;
    }

    public static void disableResourcePrefix(boolean flag)
    {
    	resourcePrefixDisabled = true;
    }

    /**
     * Adds a leading '/', then tries the prefixed path before the plain one: prefix hd and
     * ui/a.png try /hd/ui/a.png, then /ui/a.png.
     */
    private static InputStream openJarResource(String res)
    {
    	InputStream stream;
        try
        {
            res = !res.startsWith("/") ? "/" + res : res;
            stream = null;
            if (!resourcePrefixDisabled && !"".equals(resourcePrefix))
            {
            	stream = instance.getClass().getResourceAsStream("/" + resourcePrefix + res);
            }
            if (stream == null)
            {
            	stream = instance.getClass().getResourceAsStream(res);
            }
            return stream;
        }
        catch (Exception exception)
        {
        	ConsoleForm.logError("获取jar流异常 " + res, exception);
            return null;
        }
    }

    /**
     * Maps a key into the /resor folder, so a.png becomes /resor/a.png; a missing entry or any
     * error gives null.
     */
    private static InputStream openRmsResource(String key)
    {
        try
        {
            if (!key.startsWith("/"))
            {
                key = "/" + key;
            }

            key = "/resor" + key;
            String path = key;
            RecordFileSystem record = getFileSystem();

            if (!record.exists(path))
            {
                return null;
            }

            return (record.getFile(path)).openInputStream();
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * Like openRmsResource but at the root of the file system instead of /resor.
     */
    public static final InputStream openStoredResource(String name)
    {
        try
        {
            if (!name.startsWith("/"))
            {
                name = "/" + name;
            }

            RecordFileSystem path = getFileSystem();

            if (!path.exists(name))
            {
                return null;
            }

            return (path.getFile(name)).openInputStream();
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * Opens the file system once and keeps it in the static field. Among stores whose names
     * contain storeName, the largest number after '#' is chosen, so modeldb#3 is opened when it
     * exists. A matching name without '#' stops the scan.
     */
    private static RecordFileSystem getFileSystem() throws RecordStoreError
    {
        if (fileSystem != null)
        {
            return fileSystem;
        }
        
        String[] records = RecordStore.listRecordStores();
        records = records == null ? new String[0] : records;
        int lastId = 0;
        for (int i = 0; i < records.length; ++i)
        {
            if (records[i].indexOf(storeName) != -1)
            {
                int next = records[i].indexOf("#");
                if (next == -1) { break; }
                next = Integer.parseInt(records[i].substring(next + 1));
                lastId = lastId < next ? next : lastId;
            }
        }
        
        String file = storeName + (lastId > 0 ? "#" + lastId : ""); 

        try
        {
            fileSystem = openFileSystem(file);
        }
        catch (RecordStoreError recordError)
        {
            // the store is unusable: delete it and move on to the next numbered store
            try
            {
                try
                {
                    RecordStore.deleteRecordStore(file);
                }
                catch (RecordStoreNotFoundException notFound)
                {
                    throw new RecordStoreError(1);
                }
                catch (RecordStoreException storeError)
                {
                    throw new RecordStoreError(storeError);
                }
            }
            catch (Exception exception)
            {
                ConsoleForm.logError("FileSystem.kill " + file, exception);
            }
            // The next number is used whether or not deletion worked; if that store also fails to
            // open, the error reaches the caller.
            String nextFile = storeName + "#" + (++lastId);
            ConsoleForm.logError("getFileSystem " + nextFile, recordError);
        	fileSystem = openFileSystem(nextFile);
        }

        return fileSystem;
    }

    public static final RecordFileSystem openFileSystem(String name) throws RecordStoreError
    {
    	RecordFileSystem fs;
        if (RecordFileSystem.storeExists(name))
        {
            fs = RecordFileSystem.openStore(name);
        }
        else
        {
        	fs = RecordFileSystem.createStore(name);
        }

        return fs;
    }

    /**
     * Returns true also when no file system was opened; close errors are logged and give false.
     */
    public static final boolean closeFileSystem()
    {
        try
        {
            if (fileSystem != null)
            {
                fileSystem.close();
            }

            return true;
        }
        catch (Exception exception)
        {
        	ConsoleForm.logError("closeFileSystem", exception);
            return false;
        }
    }

    /**
     * Uses the same precedence as fetchModel: a record-store copy wins over the jar copy.
     */
    public static final InputStream openResourceStream(String file)
    {
    	InputStream stream;
        if ((stream = openRmsResource(file)) == null)
        {
            return openJarResource(file);
        }
        else
        {
            return stream;
        }
    }

    static Vector getActiveModels(ResourceCache cache)
    {
        return cache.activeModels;
    }

}
