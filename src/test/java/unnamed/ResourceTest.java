/*
 * Loads models through the shared ResourceCache from packs, from files kept in the record store
 * and from the jar, and checks ResourceTable, PropertySet, images and RecordFileSystem. The
 * emulator is started once before any test because the cache and the record store live inside it.
 * All tests share ResourceCache.instance, so one test's loaded models can still be cached when
 * another runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.Emulator;

public class ResourceTest {
    /**
     * A singleton shared by every test: a test that changes stored files calls clearModels before
     * reading again, or it would get the model already cached.
     */
    private static final ResourceCache cache = ResourceCache.instance;

    @BeforeClass
    public static void startPhone() throws Exception {
        Emulator.start();
    }

    /**
     * Reads a whole classpath resource from the jar root into a buffer sized by available();
     * readFully throws EOFException if the stream ends before the buffer is full.
     */
    private static byte[] jarFile(String name) throws Exception {
        InputStream in = ResourceTest.class.getResourceAsStream("/" + name);
        byte[] data = new byte[in.available()];
        new DataInputStream(in).readFully(data);
        return data;
    }

    // 启动时读的包: mdata.pack 中的记录格式表
    @Test
    public void packHoldsRecordLayouts() {
        ResourceTable area = (ResourceTable) cache.loadPack("mdata.pack").getResource("area.cxml");
        assertEquals("byte", area.lookup("rnum", "type"));
        assertEquals("adss", area.getName(3));
    }

    @Test
    public void tableGivesCellsByRowAndColumn() {
        ResourceTable combos = (ResourceTable) cache.getModel("cmbl.cxml");
        assertEquals("cmwap", combos.lookup("httpa", "name"));
        assertNull(combos.lookup("high", "contype"));
    }

    // 设置按 PropertySet 的写法写出, 能按同样的格式读回
    @Test
    public void propertySetReadsBackWhatItWrote() {
        PropertySet messages = (PropertySet) cache.getModel("/mesg.bprp");
        assertEquals("请输入{0}", messages.getString("input_mes"));
        PropertySet settings = PropertySet.create("settings.bprp");
        settings.setString("uname", "玩家");
        settings.saveInt("umap", 1);
        PropertySet read = new PropertySet(new ByteArrayInputStream(settings.toBytes()), true);
        assertEquals("玩家", read.getString("uname"));
        assertEquals(1, read.getInt("umap"));
    }

    @Test
    public void imageDecodes() {
        assertEquals(64, cache.getModel("feijoy.cpng").getImage().getWidth());
        assertEquals(16, cache.loadPack("face.pack").getResource("face22.cpng").getImage().getHeight());
    }

    // rms 中 /resor 下的文件先于 jar 中的; clearrms 删除它们, 再删一次得到 9
    @Test
    public void storedFileComesBeforeTheJarsUntilCleared() throws Exception {
        // Stores the bytes of cskl.cxml under the name cpop.cxml and clears the cache, so the next
        // lookup must take the stored copy, whose name reads cskl.cxml.
        cache.saveResource("cpop.cxml", jarFile("cskl.cxml"));
        cache.clearModels();
        assertEquals("cskl.cxml", cache.getModel("cpop.cxml").name);
        assertEquals(-1, ResourceCache.deleteRmsResources());
        assertEquals(9, ResourceCache.deleteRmsResources());
        // With the stored files gone the cache is cleared again, so this lookup falls back to the
        // jar copy under its own name.
        cache.clearModels();
        assertEquals("cpop.cxml", cache.getModel("cpop.cxml").name);
    }

    @Test
    public void fileStoreKeepsFilesAcrossReopen() throws Exception {
        // Closing and reopening by name shows the bytes outlived the handle; the file is made
        // without a leading slash and read with one, and both paths reach it.
        RecordFileSystem fs = RecordFileSystem.createStore("rt_files");
        fs.createFile("resor/a.cxml").write(new byte[] {1, 2, 3});
        fs.close();
        fs = RecordFileSystem.openStore("rt_files");
        byte[] read = new byte[3];
        new DataInputStream(fs.getFile("/resor/a.cxml").openInputStream()).readFully(read);
        assertArrayEquals(new byte[] {1, 2, 3}, read);
        fs.close();
    }

    @Test
    public void missingStoreGivesItsCode() {
        try {
            RecordFileSystem.openStore("rt_none");
            fail();
        } catch (RecordStoreError e) {
            // A store never created is reported as RecordStoreError with code 1, not as a null
            // store.
            assertEquals(1, e.code);
        }
    }
}
