/*
 * Decides whether a log line with a given title is printed, using a mode and a set of module/title
 * entries kept in SharedPreferences. initialize reads a bundled JSON catalog of entries and
 * package-to-module mappings, then restores discovered entries and the saved configuration; until
 * it finishes, every title prints. A title with exactly one known entry uses that entry; otherwise
 * the module is derived from the calling class's package, and a new entry is recorded and
 * persisted. update and restoreAll replace the whole configuration and save it, while snapshot
 * returns a sorted copy of the current state.
 */
package com.melteno.googlead.common.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object DGAdLogFilter {

    data class Entry(
        val moduleId: String,
        val title: String
    )

    enum class Mode {
        ALL,
        SELECTED
    }

    data class Snapshot(
        val mode: Mode,
        val selectedEntries: Set<Entry>,
        val knownEntries: List<Entry>
    )

    private const val PREFS_NAME = "dg_ad_log_filter"
    private const val PREF_MODE = "mode"
    private const val PREF_DISCOVERED = "discovered_entries"
    private const val PREF_SELECTED = "selected_entries"
    /**
     * encodeEntry joins module and title with this separator, and decodeEntry splits at its first
     * occurrence, so a title may contain it but a module id may not.
     */
    private const val ENTRY_SEPARATOR = "\u001F"
    private const val FALLBACK_MODULE = "other"
    private const val CATALOG_ASSET = "dg-ad-log-catalog.json"

    private val initializationLock = Any()
    /**
     * knownEntries and entriesByTitle are filled only through registerKnownEntry, which writes to
     * both, so the title index always covers every known entry.
     */
    private val knownEntries = ConcurrentHashMap.newKeySet<Entry>()
    private val entriesByTitle = ConcurrentHashMap<String, MutableSet<Entry>>()

    @Volatile
    private var initialized = false

    @Volatile
    private var applicationContext: Context? = null

    /**
     * The configuration is swapped as one immutable object, so a single volatile read gives a mode
     * and selection that belong together.
     */
    @Volatile
    private var configuration = Configuration()

    /**
     * Sorted longest package first, so a specific package mapping wins over a mapping for its
     * parent package.
     */
    @Volatile
    private var packageModules: List<Pair<String, String>> = emptyList()

    fun initialize(context: Context) {
        if (initialized) return
        synchronized(initializationLock) {
            // The second check inside the lock stops a caller that waited on the lock from loading
            // the catalog and preferences again.
            if (initialized) return
            val appContext = context.applicationContext
            applicationContext = appContext
            loadGeneratedCatalog(appContext)
            val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            preferences.getStringSet(PREF_DISCOVERED, emptySet())
                .orEmpty()
                .mapNotNull(::decodeEntry)
                .forEach(::registerKnownEntry)
            // A missing or unrecognised stored mode falls back to ALL.
            val mode = when (preferences.getString(PREF_MODE, Mode.ALL.name)) {
                Mode.SELECTED.name -> Mode.SELECTED
                else -> Mode.ALL
            }
            val selected = preferences.getStringSet(PREF_SELECTED, emptySet())
                .orEmpty()
                .mapNotNull(::decodeEntry)
                .toSet()
            configuration = Configuration(
                mode = mode,
                selectedEntries = selected
            )
            // Set last, so shouldPrint keeps answering true until the restored configuration is in
            // place.
            initialized = true
        }
    }

    fun snapshot(): Snapshot {
        val currentConfiguration = configuration
        return Snapshot(
            mode = currentConfiguration.mode,
            selectedEntries = currentConfiguration.selectedEntries,
            knownEntries = knownEntries
                .sortedWith(compareBy<Entry> { it.moduleId }.thenBy { it.title })
        )
    }

    fun update(mode: Mode, selectedEntries: Set<Entry>) {
        // Entries with a blank module or title are dropped and never reach preferences.
        val validEntries = selectedEntries
            .filter { it.moduleId.isNotBlank() && it.title.isNotBlank() }
            .toSet()
        validEntries.forEach(::registerKnownEntry)
        configuration = Configuration(
            mode = mode,
            selectedEntries = validEntries
        )
        // Before initialize there is no context, so the change stays in memory only.
        persistConfiguration()
    }

    fun restoreAll() {
        update(Mode.ALL, emptySet())
    }

    internal fun shouldPrint(title: String): Boolean {
        return shouldPrint(resolveEntry(title))
    }

    internal fun shouldPrint(entry: Entry): Boolean {
        // Before initialization every title prints, whatever the configuration says.
        if (!initialized) return true
        val currentConfiguration = configuration
        return currentConfiguration.mode == Mode.ALL ||
            entry in currentConfiguration.selectedEntries
    }

    internal fun resolveEntry(title: String): Entry {
        val mappedEntries = entriesByTitle[title].orEmpty()
        if (mappedEntries.size == 1) {
            return mappedEntries.first()
        }

        // Ambiguous or unknown title: derive the module from the first caller outside the logging code.
        val callerClassName = Throwable().stackTrace
            .firstOrNull { element ->
                val className = element.className
                // Frames from the logging classes and the java and kotlin runtimes are skipped; if
                // none is left, the empty class name resolves to the fallback module.
                !className.startsWith(DGAdLog::class.java.name) &&
                    !className.startsWith(DGAdLogFilter::class.java.name) &&
                    !className.startsWith("java.") &&
                    !className.startsWith("kotlin.")
            }
            ?.className
            .orEmpty()
        val moduleId = moduleForClass(callerClassName)
        val discoveredEntry = Entry(moduleId, title)
        // Preferences are written only when the entry is new, not on every log call.
        if (registerKnownEntry(discoveredEntry)) {
            persistDiscoveredEntries()
        }
        return discoveredEntry
    }

    private fun moduleForClass(className: String): String {
        // The check after the dot boundary keeps a package such as "a.b" from matching the class
        // "a.bc.Foo".
        val mappedPackage = packageModules.firstOrNull { (packageName) ->
            className == packageName || className.startsWith("$packageName.")
        }
        if (mappedPackage != null) {
            return mappedPackage.second
        }

        // A class outside com.melteno keeps its full package, so "org.example.Foo" gives the
        // segments [org, example] and the module "org"; a class with no package gives no segments.
        val packageSegments = className
            .substringBeforeLast('.', missingDelimiterValue = "")
            .removePrefix("com.melteno.")
            .split('.')
            .filter { it.isNotBlank() }
        if (packageSegments.isEmpty()) return FALLBACK_MODULE

        return when {
            // For example, "com.melteno.strategy.my_ads.Foo" gives the segments [strategy, my_ads]
            // and the module "strategy-my-ads".
            packageSegments.first() == "strategy" && packageSegments.size >= 2 ->
                "strategy-${packageSegments[1].replace('_', '-')}"
            // For example, "com.melteno.maxalgo_v2.Bar" maps to "maxAlgo-v2".
            packageSegments.first().startsWith("maxalgo_") ->
                "maxAlgo-${packageSegments.first().substringAfter("maxalgo_")}"
            else -> packageSegments.first().replace('_', '-')
        }
    }

    private fun loadGeneratedCatalog(context: Context) {
        // A missing or unreadable asset leaves packageModules empty and registers no catalog
        // entries.
        val catalogText = runCatching {
            context.assets.open(CATALOG_ASSET).bufferedReader().use { it.readText() }
        }.getOrNull() ?: return

        val mappings = HashMap<String, String>()
        // A parse failure partway through keeps the entries registered so far, and the mappings
        // collected before it are still applied below.
        runCatching {
            val root = JSONObject(catalogText)
            val entries = root.optJSONArray("entries") ?: JSONArray()
            for (index in 0 until entries.length()) {
                val item = entries.optJSONObject(index) ?: continue
                val moduleId = item.optString("module").trim()
                val packageName = item.optString("package").trim()
                // Unlike module and package, the title is not trimmed, so it must match the logged
                // title exactly.
                val title = item.optString("title")
                if (moduleId.isBlank() || title.isBlank()) continue
                registerKnownEntry(Entry(moduleId, title))
                if (packageName.isNotBlank()) {
                    // If two items name the same package, the later item's module wins.
                    mappings[packageName] = moduleId
                }
            }
        }

        packageModules = mappings.entries
            .map { it.key to it.value }
            .sortedByDescending { it.first.length }
    }

    private fun registerKnownEntry(entry: Entry): Boolean {
        val inserted = knownEntries.add(entry)
        entriesByTitle.computeIfAbsent(entry.title) {
            ConcurrentHashMap.newKeySet()
        }.add(entry)
        // Returns true only for an entry not seen before; the title index is updated either way,
        // which is harmless because it is a set.
        return inserted
    }

    private fun persistConfiguration() {
        val appContext = applicationContext ?: return
        val currentConfiguration = configuration
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(PREF_MODE, currentConfiguration.mode.name)
            .putStringSet(
                PREF_SELECTED,
                currentConfiguration.selectedEntries.map(::encodeEntry).toSet()
            )
            .apply()
    }

    private fun persistDiscoveredEntries() {
        val appContext = applicationContext ?: return
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(PREF_DISCOVERED, knownEntries.map(::encodeEntry).toSet())
            .apply()
    }

    private fun encodeEntry(entry: Entry): String {
        return "${entry.moduleId}$ENTRY_SEPARATOR${entry.title}"
    }

    private fun decodeEntry(value: String): Entry? {
        val separatorIndex = value.indexOf(ENTRY_SEPARATOR)
        // Rejects a value with no separator, an empty module or an empty title; for example,
        // "ads", the separator and "Load" decode to Entry("ads", "Load").
        if (separatorIndex <= 0 || separatorIndex == value.length - 1) return null
        return Entry(
            moduleId = value.take(separatorIndex),
            title = value.substring(separatorIndex + 1)
        )
    }

    /**
     * The defaults, ALL with nothing selected, are the state before initialize runs.
     */
    private data class Configuration(
        val mode: Mode = Mode.ALL,
        val selectedEntries: Set<Entry> = emptySet()
    )
}
