/*
 * Reads a table of records from a binary stream. init parses the column spec, records the source
 * table and its module id, and calls readFields, which reads a short record count and then each
 * record. Each record is either a GameObject whose typed columns are read one by one, or one built
 * by GameObject.create from a single spec string. The resulting list is exposed by two getters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordGroupLoader extends GameObject {
	/**
	 * Set when the spec has no comma; each record is then created from this spec by
	 * GameObject.create.
	 */
	private String columnSpec;
	/**
	 * Set when the spec has commas, for example "int,string" gives {"int", "string"}; each
	 * record's columns are then read in this order.
	 */
	private String[] columnTypes;
	private ItemList records;

	public final void init(InputStream stream, ResourceTable table, String spec) {
		try {
			DataInputStream dataStream;
			if (spec != null)
				if (spec.indexOf(',') == -1)
					this.columnSpec = spec;
				else
					this.columnTypes = StringUtil.split(spec, ',');
			// The module id is the table name up to its first dot, so "items.dat" gives "items". A
			// name without a dot makes substring throw, and the catch below logs it.
			this.moduleId = table.name.substring(0, table.name.indexOf("."));
			this.descriptor = table;
			dataStream = (stream instanceof DataInputStream) ? (DataInputStream) stream : new DataInputStream(
					stream);
			readFields(dataStream);
		} catch (Exception e) {
			// Failures are logged with the module id and not rethrown, so the records may be null
			// or only partly filled after a failed init.
			ConsoleForm.logError(new StringBuffer().append("Group.init ").append(this.moduleId).toString(), e);
		}
	}

	protected final void readFields(DataInputStream stream) throws IOException {
		this.props = new PoolSizeTable(this.descriptor.getNames());
		int count = stream.readShort();
		this.records = new ItemList();
		// A record with typed columns stores each value under its type name plus column index, so
		// "int,string" gives the keys "int0" and "string1". A type name not listed here reads no
		// bytes, so the columns after it are read at the wrong offsets.
		for (int j = 0; j < count; j++) {
			GameObject record;
			if (this.columnTypes != null) {
				record = new GameObject();
				for (int k = 0; k < this.columnTypes.length; k++)
					if ("byte".equals(this.columnTypes[k])) {
						record.setInt(new StringBuffer().append("byte").append(k).toString(), stream.readByte());
					} else if ("short".equals(this.columnTypes[k])) {
						record.setInt(new StringBuffer().append("short").append(k).toString(), stream.readShort());
					} else if ("int".equals(this.columnTypes[k])) {
						record.setInt(new StringBuffer().append("int").append(k).toString(), stream.readInt());
					} else if ("long".equals(this.columnTypes[k])) {
						record.setLong(new StringBuffer().append("long").append(k).toString(), stream.readLong());
					} else if ("string".equals(this.columnTypes[k]))
						record.setString(new StringBuffer().append("string").append(k).toString(), stream.readUTF());
				this.records.add(record);
			} else if (this.columnSpec != null) {
				record = GameObject.create(stream, this.columnSpec, null);
				// Each record built from a spec gets its position in the stream as "gid".
				record.setInt("gid", j);
				this.records.add(record);
			}
		}
	}

	public final ItemList getRecords() {
		return this.records;
	}

	public final ItemList getList() {
		return this.records;
	}
}
