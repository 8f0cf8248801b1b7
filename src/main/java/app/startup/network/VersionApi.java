package app.startup.network;

import b.c.c.q;

import f.u.d_2;
import f.u.e_2;
import f.u.o;

import java.util.HashMap;

/**
 * The path is relative and resolved against the base URL set in ApiClient.
 */
public interface VersionApi {
    @e_2
    @o("VersionCheck/Version/VersionCheck.jsp")
    f.b_2<q> checkVersion(@d_2 HashMap<String, String> map);
}
