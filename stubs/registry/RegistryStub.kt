// Stand-in for the cloud registry (a Supabase-style REST backend), its sign-in and its billing,
// which can't be had here. An in-memory HTTP server on this machine serving only what the app
// calls: /rest/v1/<table> (GET with eq./cs. filters, POST insert or upsert, DELETE),
// /auth/v1/authorize (the sign-in page, which issues a session for an account) and /auth/v1/user.
// Subscriptions are read-only over HTTP and unpaid: only a test's own grantPremium call adds one.
package stubs.registry

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class RegistryStub(private val apiKey: String = "zero-local-anon-key") {
    private val keys = mapOf("devices" to "device_id", "app_status" to "id", "cast_requests" to "id")
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()
    private val accounts = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, String>()
    private val subscriptions = mutableMapOf<String, String>()
    private var server: HttpServer? = null

    init {
        put("app_status", JSONObject().put("id", "1").put("enabled", true).put("message", "Zero is available."))
    }

    fun start(port: Int = 54321): RegistryStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Upserts a row as the server's owner would (the app status, say). */
    @Synchronized
    fun put(table: String, row: JSONObject) = upsert(table, row)

    @Synchronized
    fun rows(table: String): List<JSONObject> = tables[table].orEmpty().map { JSONObject(it.toString()) }

    /** The test's own grant: the account with this email gets an active subscription. */
    @Synchronized
    fun grantPremium(email: String) {
        subscriptions[accountFor(email)] = "active"
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = parse(exchange.requestURI.rawQuery)
        when {
            path == "/auth/v1/authorize" -> authorize(exchange, query)
            path == "/auth/v1/user" -> {
                val account = sessions[bearer(exchange)] ?: return send(exchange, 401, JSONObject().put("message", "no session"))
                send(exchange, 200, JSONObject().put("id", account).put("email", accounts.entries.first { it.value == account }.key))
            }
            !path.startsWith("/rest/v1/") -> send(exchange, 404, JSONObject().put("message", "no such path"))
            exchange.requestHeaders.getFirst("apikey") != apiKey -> send(exchange, 401, JSONObject().put("message", "bad key"))
            else -> rest(exchange, path.removePrefix("/rest/v1/"), query)
        }
    }

    private fun rest(exchange: HttpExchange, table: String, query: Map<String, String>) {
        if (table == "subscriptions") {
            // Row-level security: an account sees only its own subscription, and nobody writes it.
            val account = sessions[bearer(exchange)]
            if (exchange.requestMethod != "GET" || account == null) return send(exchange, 403, JSONObject().put("message", "read only"))
            val rows = subscriptions.filter { it.key == account }.map { JSONObject().put("account_id", it.key).put("status", it.value) }
            return send(exchange, 200, JSONArray(rows.filter { matches(it, query) }))
        }
        if (table !in keys) return send(exchange, 404, JSONObject().put("message", "no table $table"))
        val rows = tables.getOrPut(table) { mutableListOf() }
        when (exchange.requestMethod) {
            "GET" -> send(exchange, 200, JSONArray(rows.filter { matches(it, query) }))
            "DELETE" -> {
                rows.removeAll { matches(it, query) }
                send(exchange, 204, null)
            }
            "POST" -> {
                val body = exchange.requestBody.bufferedReader().readText().trim()
                val input = if (body.startsWith("[")) JSONArray(body) else JSONArray().put(JSONObject(body))
                val prefer = exchange.requestHeaders.getFirst("Prefer").orEmpty()
                val key = keys.getValue(table)
                val written = List(input.length()) { input.getJSONObject(it) }.map { row ->
                    if (!prefer.contains("merge-duplicates") && row.has(key) && rows.any { it.optString(key) == row.optString(key) }) {
                        // Rows earlier in the same array have already been upserted when this 409
                        // returns, unlike PostgREST, whose bulk insert is a single statement that
                        // writes nothing on conflict.
                        return send(exchange, 409, JSONObject().put("message", "duplicate $key"))
                    }
                    upsert(table, row)
                }
                send(exchange, 201, if (prefer.contains("return=representation")) JSONArray(written) else null)
            }
            else -> send(exchange, 405, JSONObject().put("message", "method not allowed"))
        }
    }

    private fun upsert(table: String, row: JSONObject): JSONObject {
        val key = keys.getValue(table)
        if (!row.has(key)) row.put(key, UUID.randomUUID().toString())
        val rows = tables.getOrPut(table) { mutableListOf() }
        val existing = rows.firstOrNull { it.optString(key) == row.optString(key) }
        if (existing == null) {
            rows += JSONObject(row.toString())
            return row
        }
        row.keys().forEach { existing.put(it, row.get(it)) }
        return existing
    }

    /** PostgREST filters: column=eq.value, and column=cs.{a,b} for an array holding every value. */
    private fun matches(row: JSONObject, query: Map<String, String>): Boolean =
        query.all { (column, filter) ->
            when {
                // Any parameter other than eq. and cs. passes every row, including select, order,
                // limit and operators such as neq., gt. or in., all of which PostgREST applies.
                filter.startsWith("eq.") -> row.opt(column)?.toString() == filter.removePrefix("eq.")
                filter.startsWith("cs.") -> {
                    val wanted = filter.removePrefix("cs.").trim('{', '}').split(',').filter { it.isNotBlank() }
                    val held = row.optJSONArray(column)?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
                    held.containsAll(wanted)
                }
                else -> true
            }
        }

    /** The sign-in page: a form for the account's email, then a session sent to redirect_to. */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
        val redirect = query["redirect_to"].orEmpty()
        val email = query["email"]
        // Any email typed into this form gets a session with no password or provider step, unlike
        // Supabase, which sends the browser to Google for provider=google.
        if (email.isNullOrBlank()) {
            val page = """<html><body><h1>Sign in with Google</h1><form method="get" action="/auth/v1/authorize">
                <input type="hidden" name="provider" value="google"><input type="hidden" name="redirect_to" value="$redirect">
                <input name="email" type="email" placeholder="Email"><button>Continue</button></form></body></html>"""
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(200, page.toByteArray().size.toLong())
            exchange.responseBody.write(page.toByteArray())
            return
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = accountFor(email)
        // The fragment carries no refresh_token, and the session never expires here despite
        // expires_in, whereas Supabase access tokens lapse and come with a refresh token.
        exchange.responseHeaders.add("Location", "$redirect#access_token=$token&token_type=bearer&expires_in=3600")
        exchange.sendResponseHeaders(302, -1)
    }

    private fun accountFor(email: String) = accounts.getOrPut(email) { UUID.randomUUID().toString() }

    private fun bearer(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    private fun parse(query: String?): Map<String, String> =
        query.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = body?.toString()?.toByteArray()
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }
}

/** Runs the stub on its own: the port is the first argument, 54321 by default. */
fun main(args: Array<String>) {
    RegistryStub().start(args.firstOrNull()?.toInt() ?: 54321)
    println("Registry stub on http://127.0.0.1:${args.firstOrNull() ?: 54321}")
}
