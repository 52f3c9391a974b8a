/*
 * Stand-in for the third-party sign-in service (the SDK's LoginCtrl and RegisterService, area G), in the game
 * stand-in's process and port: StandInServer.serveHttp hands it the HTTP POSTs whose body is not a game frame.
 * A request is the JSON envelope {id, service, game, client, data} that SdkRequestBuilder builds; the reply is
 * {id, state{code, msg}, data}, code 1 success. It keeps accounts in memory:
 *   account.register {nickName, pwd}: makes an account with a new UC number -> {ucid, nickName, sid}
 *   account.login {name, pwd}: name is the UC number; checks the password -> {ucid, nickName, sid}
 *   account.gameLogin {name, pwd}: an account of the game (1/3, 1/7); checks its password -> the UC account bound to it
 *     (made on its first sign-in, nickname the game account's name, its password) {ucid, nickName, sid}
 * The sid (session token) stands for the account at the game's 1/4 login: the client sends it as the name and
 * "dxhd" as the password; byToken gives the game account it stands for (one per sign-in account; for an account made
 * by account.gameLogin the game account it is bound to).
 */
package server;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SignInService {
    /** the password the client sends with a token at 1/4 (SdkBridge.sendMessage) */
    static final String TOKEN_PASSWORD = "dxhd";

    private final StandInServer server;
    private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // ucid -> {ucid, nick, pwd}
    private final Map<String, StandInServer.Account> games = new HashMap<String, StandInServer.Account>(); // ucid
    private final Map<String, String> tokens = new HashMap<String, String>(); // sid -> ucid
    private int lastUcid = 800000;
    private int lastGameUser = 900000;

    SignInService(StandInServer server) {
        this.server = server;
    }

    /** the game account a token stands for, or null */
    synchronized StandInServer.Account byToken(String name) {
        String ucid = tokens.get(name);
        if (ucid == null) {
            return null;
        }
        StandInServer.Account a = games.get(ucid);
        if (a == null) {
            a = new StandInServer.Account();
            a.userId = ++lastGameUser;
            a.name = "uc" + ucid;
            a.password = TOKEN_PASSWORD;
            games.put(ucid, a);
            server.byId.put(a.userId, a);
        }
        return a;
    }

    /** answers one request body; a body that is not an envelope gets an empty reply */
    synchronized byte[] answer(byte[] body) throws UnsupportedEncodingException {
        Map<String, Object> req;
        try {
            Object o = new Parser(new String(body, "UTF-8")).value();
            if (!(o instanceof Map)) {
                return new byte[0];
            }
            req = cast(o);
        } catch (RuntimeException e) {
            return new byte[0];
        }
        Object id = req.get("id");
        Map<String, Object> data = req.get("data") instanceof Map ? cast(req.get("data")) : new HashMap<String, Object>();
        String service = String.valueOf(req.get("service"));
        String[] account;
        if ("account.register".equals(service)) {
            String nick = str(data.get("nickName"));
            for (String[] a : accounts.values()) {
                if (a[1].equals(nick)) {
                    return reply(id, 2, "昵称 " + nick + " 已被使用", null);
                }
            }
            account = new String[] { Integer.toString(++lastUcid), nick, str(data.get("pwd")) };
            accounts.put(account[0], account);
        } else if ("account.login".equals(service)) {
            account = accounts.get(str(data.get("name")));
            if (account == null || !account[2].equals(str(data.get("pwd")))) {
                return reply(id, 2, "帐号或密码错误", null);
            }
        } else if ("account.gameLogin".equals(service)) {
            StandInServer.Account game = server.accounts.get(str(data.get("name")));
            if (game == null || !game.password.equals(str(data.get("pwd")))) {
                return reply(id, 2, "帐号或密码错误", null);
            }
            account = null;
            for (Map.Entry<String, StandInServer.Account> e : games.entrySet()) {
                account = e.getValue() == game ? accounts.get(e.getKey()) : account;
            }
            if (account == null) {
                account = new String[] { Integer.toString(++lastUcid), game.name, game.password };
                accounts.put(account[0], account);
                games.put(account[0], game);
            }
        } else if (service.startsWith("pay.")) { // the payment stand-in (PayService)
            return server.pay.answer(id, service, data);
        } else {
            return reply(id, 2, "未知的服务 " + service, null);
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        tokens.put(sid, account[0]);
        return reply(id, 1, "", "{\"ucid\":" + quote(account[0]) + ",\"nickName\":" + quote(account[1]) + ",\"sid\":"
                + quote(sid) + "}");
    }

    static byte[] reply(Object id, int code, String msg, String data) throws UnsupportedEncodingException {
        return ("{\"id\":" + id + ",\"state\":{\"code\":" + code + ",\"msg\":" + quote(msg) + "},\"data\":"
                + (data == null ? "null" : data) + "}").getBytes("UTF-8");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    /** a small JSON reader: objects, arrays, strings, numbers (as text), true/false/null */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i++);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                if (next() == '}') {
                    return m;
                }
                i--;
                do {
                    next();
                    String key = string();
                    next();
                    m.put(key, value());
                } while (next() == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                if (next() == ']') {
                    return l;
                }
                i--;
                do {
                    l.add(value());
                } while (next() == ',');
                return l;
            }
            if (c == '"') {
                return string();
            }
            int start = i - 1;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return "null".equals(word) ? null : word;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 't') {
                        c = '\t';
                    } else if (c == 'r') {
                        c = '\r';
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
    }
}
