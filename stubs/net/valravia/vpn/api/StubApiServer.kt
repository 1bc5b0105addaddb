// Stand-in for the app's REST API (the server behind the api_url string): a small HTTP server on
// 127.0.0.1, run by the tests and the start. Users, tokens and earned points live in memory.
package net.valravia.vpn.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StubApiServer(private val port: Int, private val apiKey: String) {

    class User(val name: String, val email: String, val password: String, val role: String, val isSuperAdmin: Boolean) {
        var pointsBalance = 0
        private var earned = 0
        private var earnedOn = LocalDate.now()

        /** Points earned today; the count starts again each day. */
        var earnedToday: Int
            get() = if (earnedOn == LocalDate.now()) earned else 0
            set(value) { earned = value; earnedOn = LocalDate.now() }

        fun toJson() = JSONObject()
            .put("name", name).put("email", email).put("points_balance", pointsBalance)
            .put("role", role).put("is_super_admin", isSuperAdmin)
    }

    /** What GET /admin/settings answers; a test may change any entry. */
    val settings = ConcurrentHashMap<String, Any>(mapOf(
        "versionname" to "1.0.0",
        "general_announcement" to "",
        "paystack_currency" to "NGN",
        "allowed_currencies" to "[\"USD\",\"NGN\",\"GHS\"]",
        "rewarded_points" to 5,
        "interstitial_points" to 2,
        "daily_earn_limit" to 20,
        "admob_warning" to "Watch each ad to the end to earn points.",
        "admob_banner_id" to "banner-unit",
        "admob_interstitial_id" to "interstitial-unit",
        "admob_rewarded_id" to "rewarded-unit"
    ))

    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private var server: HttpServer? = null

    val baseUrl get() = "http://127.0.0.1:$port"

    /** Adds a user, as the register endpoint does, and returns a token signed in as that user. */
    fun addUser(name: String, email: String, password: String, role: String = "standard", isSuperAdmin: Boolean = false): String {
        val user = User(name, email, password, role, isSuperAdmin)
        users[email.lowercase()] = user
        return issueToken(user)
    }

    fun user(email: String): User? = users[email.lowercase()]

    private fun issueToken(user: User) = UUID.randomUUID().toString().also { tokens[it] = user }

    fun start(): StubApiServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                try {
                    val (status, body) = route(exchange)
                    val bytes = body.toString().toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(status, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return when ("${ex.requestMethod} $path") {
            "GET /api/admin/settings" ->
                if (bearer == apiKey) 200 to JSONObject().put("settings", JSONObject(settings.toMap()))
                else unauthorized()
            "GET /api/user" -> tokens[bearer]?.let { 200 to it.toJson() } ?: unauthorized()
            "POST /api/login" -> login(form(ex))
            "POST /api/register" -> register(form(ex))
            "GET /api/auth/google" -> 200 to JSONObject().put("redirect_url", "$baseUrl/auth/google/redirect")
            "GET /api/points/earn-summary" -> tokens[bearer]?.let { 200 to JSONObject().put("earned_today", it.earnedToday) } ?: unauthorized()
            "POST /api/points/earn-check" -> tokens[bearer]?.let { earnCheck(it) } ?: unauthorized()
            "POST /api/points/earn" -> tokens[bearer]?.let { earn(it, form(ex)) } ?: unauthorized()
            else -> 404 to JSONObject().put("message", "Not found.")
        }
    }

    private fun unauthorized() = 401 to JSONObject().put("message", "Unauthenticated.")

    private fun form(ex: HttpExchange): Map<String, String> =
        ex.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun signedIn(user: User) =
        200 to JSONObject().put("token", issueToken(user)).put("user", user.toJson())

    private fun login(form: Map<String, String>): Pair<Int, JSONObject> {
        val user = users[form["email"].orEmpty().lowercase()]
        return if (user != null && user.password == form["password"]) signedIn(user)
        else 401 to JSONObject().put("message", "Invalid credentials.")
    }

    private val dailyEarnLimit get() = settings.getValue("daily_earn_limit").toString().toInt()

    private fun limitReached() = 422 to JSONObject().put("error", "You have reached today's earn limit.")

    private fun earnCheck(user: User) =
        if (user.earnedToday < dailyEarnLimit) 200 to JSONObject().put("earned_today", user.earnedToday) else limitReached()

    /** Credits the points, up to what is left of today's limit. */
    private fun earn(user: User, form: Map<String, String>): Pair<Int, JSONObject> {
        val points = form["points"]?.toIntOrNull()?.takeIf { it > 0 }
            ?: return 422 to JSONObject().put("error", "The points must be a positive number.")
        val awarded = minOf(points, dailyEarnLimit - user.earnedToday)
        if (awarded <= 0) return limitReached()
        user.pointsBalance += awarded
        user.earnedToday += awarded
        return 200 to JSONObject().put("earned_today", user.earnedToday).put("points_awarded", awarded)
    }

    private fun register(form: Map<String, String>): Pair<Int, JSONObject> {
        val errors = JSONObject()
        for (field in listOf("name", "email", "password", "preferred_currency")) {
            if (form[field].isNullOrBlank()) errors.put(field, JSONArray().put("The $field field is required."))
        }
        val email = form["email"].orEmpty()
        if (form["password"] != form["password_confirmation"]) {
            errors.put("password", JSONArray().put("The password confirmation does not match."))
        }
        if (users.containsKey(email.lowercase())) {
            errors.put("email", JSONArray().put("The email has already been taken."))
        }
        if (errors.length() > 0) {
            return 422 to JSONObject().put("message", "The given data was invalid.").put("errors", errors)
        }
        val user = User(form.getValue("name"), email, form.getValue("password"), "standard", false)
        users[email.lowercase()] = user
        return signedIn(user)
    }
}
