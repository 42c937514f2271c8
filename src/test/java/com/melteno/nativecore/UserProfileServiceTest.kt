package com.melteno.nativecore

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.userprofile.SharedPreferencesUserProfileRepository
import com.melteno.googlead.common.userprofile.UserProfileService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.ln

@RunWith(RobolectricTestRunner::class)
class UserProfileServiceTest {
    private fun fill(ecpm: Double, transactionId: String) =
        UserProfileService.recordFill(DGAdInfo(dgAdType = DGAdType.RewardedVideo, dgAdPrice = ecpm, transactionId = transactionId))

    @Test
    fun coldStartThenFillsUpdateTheProfileWhichSurvivesARestart() {
        val context = RuntimeEnvironment.getApplication()
        UserProfileService.resetForTest()
        UserProfileService.initialize(context)
        UserProfileService.configure(JSONObject("""{"rewardVideo":{"early_stage_strategy":80}}"""))

        // Cold start: the configured early-stage mean, no log mean, nothing stored.
        val cold = UserProfileService.getSnapshot(DGAdType.RewardedVideo)!!
        assertEquals(80.0, cold.profile.mean, 0.0)
        assertNull(cold.profile.logMean)
        assertEquals(0L, cold.historyFillCount)
        assertNull(SharedPreferencesUserProfileRepository(context).read(DGAdType.RewardedVideo))

        // The first fill seeds the profile; a repeated transaction is not counted again.
        fill(120.0, "t1")
        fill(120.0, "t1")
        assertEquals(ln(120.0), UserProfileService.getSnapshot(DGAdType.RewardedVideo)!!.profile.logMean!!, 1e-12)
        // The second fill, lower than the mean, blends in with the early-stage alpha 0.2 (log alpha 0.08).
        fill(100.0, "t2")

        // Restart: a new service state and a new repository on the same context read the same profile.
        UserProfileService.resetForTest()
        UserProfileService.initialize(context)
        val restored = UserProfileService.getSnapshot(DGAdType.RewardedVideo)!!
        assertEquals(2L, restored.historyFillCount)
        assertEquals(116.0, restored.profile.mean, 1e-9)
        assertEquals(4.77290601823853, restored.profile.logMean!!, 1e-9)
        assertEquals(0.059946548645282344, restored.profile.logVariance, 1e-9)
        assertEquals(2L, SharedPreferencesUserProfileRepository(context).read(DGAdType.RewardedVideo)!!.historyFillCount)
    }
}
