/*
 * Talks to a local StandInServer through the client's Connection2 and NetClient, without the game
 * UI. It checks frames batched under an XOR key, the routing of replies by request id, the default
 * path for refusals, and the delivery of pushes to registered handlers. Each test opens its own
 * Connection2 and sends registration packets. A Recorder collects what arrives and lets the test
 * thread block until enough packets are in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.Emulator;

import server.StandInServer;

// 网络层: 客户端自己的 NetClient (经 Connection2) 与本机的代用服务器来回收发
public class NetworkTest {
    private static StandInServer server;

    // 记下收到的包并把它收下 (游戏加载完后处理器链上还有各控制器，不能再交给它们)
    static final class Recorder implements PacketHandler {
        /**
         * Packets passed to tryHandle, in the order they arrived.
         */
        final Vector handled = new Vector();
        /**
         * Packets passed to tryHandleDefault, such as the refusal in the id test.
         */
        final Vector errors = new Vector();

        public boolean tryHandle(Packet packet) {
            synchronized (this) {
                handled.addElement(packet);
                notifyAll();
            }
            return true;
        }

        public boolean tryHandleDefault(Packet packet) {
            synchronized (this) {
                errors.addElement(packet);
                notifyAll();
            }
            return true;
        }

        /**
         * Waits on this Recorder's monitor, which the handlers wake with notifyAll, for up to 10
         * seconds in 200 ms slices. It then asserts that at least n packets arrived and returns
         * the n-th, counting from 1.
         */
        synchronized Packet await(Vector v, int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (v.size() < n && System.currentTimeMillis() < end) {
                wait(200);
            }
            assertTrue("no reply", v.size() >= n);
            return (Packet) v.elementAt(n - 1);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Emulator.start(); // Connector needs the MIDP host
        server = new StandInServer(0, "src/main/resources/mdata.pack", null).start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static Connection2 open() {
        Connection2 c = new Connection2("测试");
        c.connect("localhost:" + server.getPort(), 2);
        return c;
    }

    /**
     * Builds the 1/3 registration: the name, password pw, a version string and two empty strings.
     * The interceptor receives the reply to this one packet.
     */
    private static Packet register(Connection2 c, String name, PacketHandler interceptor) {
        Packet p = c.createPacket((byte) 1, (byte) 3).writeString(name).writeString("pw").writeString("rver=|ver=1")
                .writeString("").writeString("");
        p.interceptor = interceptor;
        p.send();
        return p;
    }

    @Test
    public void framesGoBothWaysSingleAndBatchedWithXor() throws Exception {
        // Gives both ends the same 4-byte key. NetClient.xorKey is static, so the finally block
        // must reset both sides before other tests run.
        byte[] key = { 5, 6, 7, 8 };
        System.arraycopy(key, 0, NetClient.xorKey, 0, 4);
        server.xorKey = key;
        server.writeXor = 0;
        try {
            Connection2 c = open();
            c.client.xorMode = 0;
            Recorder first = new Recorder();
            Recorder second = new Recorder();
            // queued together before the socket is up: they leave as one batch and come back as one
            register(c, "batchA", first);
            register(c, "batchB", second);
            Packet a = first.await(first.handled, 1);
            Packet b = second.await(second.handled, 1);
            assertEquals(259, a.getCommand());
            // The reply body starts with an int and a byte, which are skipped before the echoed
            // name.
            a.readInt();
            a.readByte();
            assertEquals("batchA", a.readString());
            b.readInt();
            b.readByte();
            assertEquals("batchB", b.readString());
            // A third registration, sent alone after the batch, checks that a single frame also
            // works both ways.
            Recorder single = new Recorder();
            register(c, "single", single);
            Packet s = single.await(single.handled, 1);
            s.readInt();
            s.readByte();
            assertEquals("single", s.readString());
        } finally {
            System.arraycopy(new byte[4], 0, NetClient.xorKey, 0, 4);
            server.xorKey = new byte[4];
            server.writeXor = 2;
        }
    }

    @Test
    public void replyReachesTheRequestWithItsIdAndErrorsTheDefaultPath() throws Exception {
        Connection2 c = open();
        Recorder taken = new Recorder();
        Recorder other = new Recorder();
        Packet request = register(c, "idUser", other);
        Packet again = register(c, "idUser", taken); // the second registration of a name is refused
        Packet refused = taken.await(taken.errors, 1);
        // The refusal carries the second request's id and arrived through tryHandleDefault, so
        // errors go to that packet's interceptor on its default path.
        assertEquals(again.id, refused.id);
        assertEquals(-5, refused.type);
        assertEquals(259, refused.getCommand());
        assertEquals(0, taken.handled.size());
        // The first, accepted registration still gets its own reply, matched by its id.
        Packet accepted = other.await(other.handled, 1);
        assertEquals(request.id, accepted.id);
        assertEquals(0, other.errors.size());
    }

    @Test
    public void pushGoesToTheRegisteredHandler() throws Exception {
        Connection2 c = open();
        Recorder handler = new Recorder();
        // Registered on the handler chain rather than as a packet interceptor, so it receives only
        // packets that no request claims.
        c.register(handler);
        server.push(0, -1, (short) 1); // 0/-1: 没有控制器处理的推送，交到链尾的 handler
        // The registration's reply goes to its own Recorder, so handler's first packet can only be
        // the push.
        register(c, "pushUser", new Recorder());
        Packet push = handler.await(handler.handled, 1);
        assertEquals(-1, push.getCommand());
        // The push carries id 0, unlike replies, which carry their request's id.
        assertEquals(0, push.id);
        assertEquals(1, push.readShort());
    }
}
