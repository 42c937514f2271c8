package com.melteno.teadapter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GriffinTEHelperTest {
    private val config = """
        {"version": "1", "default_insid": "default",
         "groups": [
            {"insid": "payers", "conditions": [
                {"key": "isPayUser", "op": "EQ", "val": true, "next": "AND"},
                {"key": "data.userPropData.level", "op": "GT", "val": 10}]},
            {"insid": "new_users", "conditions": [{"key": "isNewUsers", "op": "EQ", "val": "true"}]}
         ]}
    """

    @Test
    fun picksTheFirstMatchingGroupAndFallsBackToTheDefault() {
        val payer = mapOf("is_pay_user" to true, "data" to mapOf("userPropData" to mapOf("level" to 12)))
        assertEquals("payers", GriffinTEHelper.resolveInsIdForTest(config, payer))
        // AND: one failing condition drops the group; the next group matches through a normalised key
        val newUser = mapOf("isPayUser" to true, "level" to 3, "Is New Users" to true)
        assertEquals("new_users", GriffinTEHelper.resolveInsIdForTest(config, newUser))
        assertEquals("default", GriffinTEHelper.resolveInsIdForTest(config, mapOf("level" to 50)))
    }

    @Test
    fun theLiveSnapshotWithNoEngageDataGivesTheDefault() {
        assertEquals("default", GriffinTEHelper.resolveInsId(config))
    }
}
