/*
 * Holds a set of resources bundled in one stream and keyed by path. readBody reads a table of
 * paths and end offsets, then parses each block through ResourceCache, which also caches each
 * result under its path. Only blocks that parse to a resource are kept in the table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class PackModel extends Resource {
	private Hashtable resources;

	private PackModel() {
	}

	public PackModel(DataInputStream ds, boolean hasEncodedVersion) {
		super(ds, hasEncodedVersion);
	}

	/**
	 * The resources table stays null until readBody runs.
	 */
	public static PackModel createPack(String path) {
		PackModel model = new PackModel();
		model.name = path;
		return model;
	}

	public final Hashtable getResources() {
		return this.resources;
	}

	public final Resource getResource(String path) {
		return (Resource) this.resources.get(path);
	}

	public final int getTypeId() {
		return 1346454347;
	}

	public final int getVersionId() {
		return 1346719300;
	}

	protected final void readBody(DataInputStream in) throws IOException {
		// leading int is read and ignored
		in.readInt();
		short count;
		String[] paths = new String[(count = in.readShort())];
		int[] sizes = new int[count];
		for (int i = 0; i < count; ++i) {
			paths[i] = in.readUTF();
			sizes[i] = in.readInt();
		}
		this.resources = new Hashtable();
		for (int i = 0; i < count; ++i) {
			// Stored sizes are cumulative end offsets, so sizes 10 and 25 give blocks of 10 and 15
			// bytes.
			byte[] block = new byte[i == 0 ? sizes[i] : sizes[i] - sizes[i - 1]];
			in.readFully(block);
			Resource res = ResourceCache.instance.readNamedModelBytes(paths[i], block);
			if (res != null)
				this.resources.put(paths[i], res);
		}
	}
}
