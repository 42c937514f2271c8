/*
 * Tests GriffinTEHelper.resolveInsId against one JSON config under Robolectric, expecting the
 * first group whose conditions all hold to win and default_insid otherwise.
 */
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
        // is_pay_user must match the key isPayUser, and the nested level 12 passes GT 10, so
        // payers matches.
        val payer = """{"is_pay_user": true, "data": {"userPropData": {"level": 12}}}"""
        assertEquals("payers", GriffinTEHelper.resolveInsId(config, payer))
        // AND: one failing condition drops the group; the next group matches through a normalised key
        val newUser = """{"isPayUser": true, "level": 3, "Is New Users": true}"""
        // new_users matches although its val is the string "true" and the data gives a boolean.
        assertEquals("new_users", GriffinTEHelper.resolveInsId(config, newUser))
        // Neither group's conditions hold, so default_insid comes back.
        assertEquals("default", GriffinTEHelper.resolveInsId(config, """{"level": 50}"""))
    }
}
