/*
 * Builds the HTML for the router's LAN pages as fixed strings, each wrapped in one shared shell.
 * The shell holds an output area and a small script: `v` reads an input's value, or an empty
 * string when no such element exists, and `call` sends a fetch with a JSON body and writes the
 * reply text into the `out` element. The management password travels only as the
 * `x-dawnmifi-password` header, read from the `pw` field on each call. Pages without that field
 * send the header empty, and the renew page has no buttons at all.
 */
package com.ellerel.app.mifi

/**
 * The LAN web pages of [DawnMiFiActions.web]: plain forms over the management API. Calls that
 * need the management password send the one typed into the page's password field.
 */
internal object DawnMiFiWeb {
    /**
     * The id `pw` is the element that `call` reads for the password header, so it has to stay
     * unique on each page that includes it.
     */
    private const val PASSWORD = """<p><input id="pw" type="password" placeholder="Management password"></p>"""

    /**
     * The title is placed into the markup without escaping, and the body goes ahead of the `out`
     * element that shows every reply.
     */
    private fun page(title: String, body: String) = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>$title</title></head>
<body><h1>$title</h1>$body<pre id="out"></pre>
<script>
function v(id) { var e = document.getElementById(id); return e ? e.value : ''; }
function call(method, path, body) {
  fetch(path, { method: method, body: body ? JSON.stringify(body) : undefined,
    headers: { 'content-type': 'application/json', 'x-dawnmifi-password': v('pw') } })
    .then(function (r) { return r.text(); })
    .then(function (t) { document.getElementById('out').textContent = t; });
}
</script></body></html>"""

    val panel = page("DawnMiFi", PASSWORD + """<p><button onclick="call('GET', '/api/v1/status')">Status</button>
<button onclick="call('GET', '/api/v1/settings')">Settings</button>
<button onclick="call('POST', '/api/v1/vpn/reconnect')">Reconnect</button>
<a href="/account/login">Account</a></p>""")

    /**
     * The account username and password go in the JSON body, while the management password still
     * goes in the header.
     */
    val login = page("Log in", """<p><input id="user" placeholder="Username">
<input id="pass" type="password" placeholder="Password"></p>$PASSWORD
<p><button onclick="call('POST', '/api/v1/account/login', { username: v('user'), password: v('pass') })">Log in</button></p>""")

    val renew = page("Renew", """<p>This account needs renewal. Renew it with your provider, then
<a href="/account/login">log in again</a>.</p>""")

    /** Hotel Wi-Fi login: the client registers itself, then opens the portal through the router. */
    fun upstream(portalUrl: String): String {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time. For example, `a&b<c` becomes `a&amp;b&lt;c`, and a quote becomes
        // `&quot;` so it cannot end the `href` attribute early.
        val url = portalUrl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        return page("Wi-Fi login", """<p><button onclick="call('POST', '/upstream/auth', { action: 'start' })">Continue</button>
then open <a href="$url">the Wi-Fi login page</a>.</p>
<p><button onclick="call('POST', '/upstream/auth', { action: 'extend' })">More time</button>
<button onclick="call('POST', '/upstream/auth', { action: 'skip' })">Skip this Wi-Fi</button></p>""")
    }
}
