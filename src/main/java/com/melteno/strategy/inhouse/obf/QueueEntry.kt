package com.melteno.strategy.inhouse.obf

/**
 * A queued load: the ad to load and the group that asked for it.
 */
class QueueEntry(val adapter: AdAdapter, val owner: Any)
