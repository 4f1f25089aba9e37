// Stand-in for the sign-in (OAuth) and profile server, which can't be had here: the login page redirects at once to
// the app's redirect URI with a code and the same state for the user a run names; token, weaken, scopes, revoke and
// goto speak the form/JSON format of cz.obrirel.auth.token.RestTokenProvider; /api/v1/user gives the profile and
// /avatar/<id>.png an avatar. It refuses unknown and revoked tokens. `SignInServer.ensureRunning()` points the app's
// setting `sznauth.host` at it and lets the listings API stand-in know whose tokens are whose.
package stubs.signin;

import static org.json.JSONObject.quote;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.http.LoopbackHttpServer;
import stubs.listings.ListingsApiServer;

public final class SignInServer {

    public static final String HOST_PROPERTY = "sznauth.host";
    private static final String OAUTH = "/api/v1/oauth/";
    private static SignInServer shared;

    /** The user the login page signs in: the account name and id a run names. */
    public static volatile String userName = "jana.novakova@example.cz";
    public static volatile int userId = 1001;

    /** One token: whose, which scopes, whether it is a refresh token, and whether it still holds. */
    private static final class Grant {
        final String user;
        final int id;
        final Set<String> scopes;
        final boolean refresh;
        volatile boolean revoked;

        Grant(String user, int id, Set<String> scopes, boolean refresh) {
            this.user = user;
            this.id = id;
            this.scopes = scopes;
            this.refresh = refresh;
        }
    }

    private final LoopbackHttpServer mServer;
    private final Map<String, Grant> mCodes = new ConcurrentHashMap<>();
    private final Map<String, Grant> mTokens = new ConcurrentHashMap<>();

    private SignInServer(int port) throws IOException {
        mServer = new LoopbackHttpServer(port, "sign-in", request -> {
            int q = request.target.indexOf('?');
            String path = q < 0 ? request.target : request.target.substring(0, q);
            Map<String, String> params = parse(q < 0 ? "" : request.target.substring(q + 1));
            params.putAll(parse(request.body));
            String[] answer = answer(path, params, request.headers);
            return new LoopbackHttpServer.Response(Integer.parseInt(answer[0].split(" ")[0]), answer[1],
                    answer[2].getBytes(StandardCharsets.UTF_8), answer.length > 3 ? answer[3] : null);
        });
    }

    public static synchronized SignInServer ensureRunning() throws IOException {
        if (shared == null) {
            shared = new SignInServer(0);
        }
        System.setProperty(HOST_PROPERTY, shared.baseUrl());
        ListingsApiServer.tokenUsers = shared::userOfAccessToken;
        return shared;
    }

    public String baseUrl() {
        return mServer.baseUrl();
    }

    /** The user of a valid access token, or null. */
    public String userOfAccessToken(String token) {
        Grant grant = mTokens.get(token);
        return grant == null || grant.revoked || grant.refresh ? null : grant.user;
    }


    /** The user changed the password elsewhere: every token the user holds is refused from now on. */
    public void refuseTokensOf(String user) {
        for (Grant grant : mTokens.values()) {
            if (grant.user.equals(user)) {
                grant.revoked = true;
            }
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> out = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String[] json(int status, String json) {
        return new String[]{status + " X", "application/json", json};
    }

    private static Set<String> scopes(String list) {
        Set<String> out = new TreeSet<>();
        for (String scope : list.split(",")) {
            if (!scope.trim().isEmpty()) {
                out.add(scope.trim());
            }
        }
        return out;
    }

    private String issue(Grant grant) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, grant);
        return token;
    }

    private String tokenAnswer(String user, int id, Set<String> scopes) {
        String access = issue(new Grant(user, id, scopes, false));
        String refresh = issue(new Grant(user, id, scopes, true));
        // Although expires_in promises 3600 seconds, no token issued here ever expires. A token
        // stops working only when the revoke path or refuseTokensOf marks it as revoked.
        return "{\"access_token\":" + quote(access) + ",\"expires_in\":3600,\"token_type\":\"bearer\","
                + "\"refresh_token\":" + quote(refresh) + ",\"user_id\":" + id + ",\"account_name\":" + quote(user)
                + ",\"scope\":" + quote(String.join(",", scopes)) + "}";
    }

    private Grant valid(String token, boolean refresh) {
        Grant grant = token == null ? null : mTokens.get(token);
        return grant == null || grant.revoked || grant.refresh != refresh ? null : grant;
    }

    private Grant bearer(Map<String, String> headers) {
        String auth = headers.getOrDefault("authorization", "");
        String cookie = headers.getOrDefault("cookie", "");
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim()
                : cookie.startsWith("ds=") ? cookie.substring(3).trim() : null;
        return valid(token, false);
    }

    private String[] answer(String path, Map<String, String> p, Map<String, String> headers) {
        // Unlike an OAuth authorization endpoint, this one checks no client_id, response_type or
        // redirect_uri, so any request gets a code.
        if (path.equals(OAUTH + "auth")) {
            String code = UUID.randomUUID().toString().replace("-", "");
            mCodes.put(code, new Grant(userName, userId, scopes(p.getOrDefault("scope", "")), true));
            String location = p.get("redirect_uri") + "?code=" + code + "&state=" + p.get("state");
            return new String[]{"302 Found", "text/html", "", location};
        }
        if (path.equals(OAUTH + "token")) {
            if ("authorization_code".equals(p.get("grant_type"))) {
                // Unlike an OAuth token endpoint, this one redeems a code without checking the
                // client, its secret or that redirect_uri matches the one given with the code.
                Grant grant = mCodes.remove(p.getOrDefault("code", ""));
                return grant == null ? json(400, "{\"error\":\"invalid_grant\"}")
                        : json(200, tokenAnswer(grant.user, grant.id, grant.scopes));
            }
            Grant grant = valid(p.get("refresh_token"), true);
            return grant == null ? json(400, "{\"error\":\"invalid_grant\"}")
                    : json(200, tokenAnswer(grant.user, grant.id, grant.scopes));
        }
        if (path.equals(OAUTH + "weaken")) {
            Grant grant = valid(p.get("refresh_token"), true);
            if (grant == null) {
                return json(400, "{\"error\":\"invalid_grant\"}");
            }
            Set<String> asked = scopes(p.getOrDefault("scope", ""));
            Set<String> kept = new TreeSet<>(grant.scopes);
            if ("preserve".equals(p.get("mode"))) {
                kept.retainAll(asked);
            } else {
                kept.removeAll(asked);
            }
            return json(200, "{\"refresh_token\":" + quote(issue(new Grant(grant.user, grant.id, kept, true))) + "}");
        }
        if (path.equals(OAUTH + "scopes")) {
            Grant grant = valid(p.get("token"), "refresh_token".equals(p.get("grant_type")));
            return grant == null ? json(401, "{\"error\":\"invalid_token\"}")
                    : json(200, "{\"scope\":" + quote(String.join(",", grant.scopes)) + "}");
        }
        if (path.equals(OAUTH + "revoke")) {
            Grant grant = mTokens.get(p.getOrDefault("token", ""));
            if (grant != null) {
                grant.revoked = true;
            }
            return json(200, "{\"revoked\":" + (grant != null) + "}");
        }
        if (path.equals(OAUTH + "goto")) {
            Grant grant = bearer(headers);
            return grant == null ? json(401, "{\"error\":\"invalid_token\"}")
                    : json(200, "{\"location\":" + quote(baseUrl() + "/profile/" + grant.id) + "}");
        }
        if (path.equals("/api/v1/user")) {
            Grant grant = bearer(headers);
            if (grant == null) {
                return json(401, "{\"status\":401,\"message\":\"Unauthorized\"}");
            }
            String[] names = grant.user.split("@")[0].split("\\.");
            return json(200, "{\"status\":200,\"said\":\"said-" + grant.id + "\",\"email_supported\":true,"
                    + "\"firstname\":" + quote(capital(names[0])) + ",\"lastname\":"
                    + quote(names.length > 1 ? capital(names[1]) : "") + ",\"account_display_name\":" + quote(grant.user)
                    + ",\"premium\":false,\"warning\":false,\"avatar_url\":" + quote(baseUrl() + "/avatar/" + grant.id + ".png") + "}");
        }
        if (path.startsWith("/avatar/")) {
            return new String[]{"200 OK", "image/svg+xml",
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\"><circle cx=\"24\" cy=\"24\" r=\"24\" fill=\"#1E88E5\"/></svg>"};
        }
        return json(404, "{\"error\":\"not_found\"}");
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
