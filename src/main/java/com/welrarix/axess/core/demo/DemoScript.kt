/*
 * Defines a guided tour as fixed data: an ordered list of chapters, each with title and subtitle
 * string resources and a list of steps. Each step pairs a caption resource and a caption edge with
 * an action that runs against a DemoCoordinator to navigate, or to open or dismiss an overlay.
 * Within a chapter, most steps repeat the same navigation or open call. As a result, a step still
 * shows its screen when it is reached directly rather than after the step before it.
 */
package com.welrarix.axess.core.demo

import com.welrarix.axess.R
import com.welrarix.axess.feature.home.SymptomState
import com.welrarix.axess.feature.track.ContraceptionMethod
import com.welrarix.axess.feature.track.Segment
import com.welrarix.axess.navigation.Routes

/**
 * The chapter list is built once, when the object is first accessed, and then shared. The step
 * lambdas capture nothing but their coordinator argument and constants, and each call creates a
 * fresh SymptomState, so running the tour again carries no state over.
 */
object DemoScript {

    /**
     * Holds 11 chapters and 32 steps, and the step resource numbers follow list order. Steps 03
     * and 13 set their caption to the TOP edge, while every other step keeps the BOTTOM default.
     * The symptom chapter passes a growing SymptomState: nothing set, then discharge and
     * painPeeing, then pelvicPain added. Step 09 opens the checker with an empty state before
     * dismissing it. Home, services and profile use literal route strings, while info uses
     * Routes.info(). The last step dismisses feedback and navigates home.
     */
    val chapters = listOf(
        DemoChapter(
            R.string.demo_chapter_welcome_title, R.string.demo_chapter_welcome_subtitle, listOf(
                DemoStep(R.string.demo_step_01) { c -> c.navigateTo("home") },
                DemoStep(R.string.demo_step_02) { c -> c.navigateTo("home") },
                DemoStep(R.string.demo_step_03, DemoCaptionEdge.TOP) { c -> c.navigateTo("home") },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_ai_title, R.string.demo_chapter_ai_subtitle, listOf(
                DemoStep(R.string.demo_step_04) { c -> c.openChatbot() },
                DemoStep(R.string.demo_step_05) { c -> c.dismissChatbot() },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_symptom_title, R.string.demo_chapter_symptom_subtitle, listOf(
                DemoStep(R.string.demo_step_06) { c -> c.openSymptomChecker(SymptomState()) },
                DemoStep(R.string.demo_step_07) { c ->
                    c.openSymptomChecker(
                        SymptomState(
                            discharge = true, painPeeing = true
                        )
                    )
                },
                DemoStep(R.string.demo_step_08) { c ->
                    c.openSymptomChecker(
                        SymptomState(
                            pelvicPain = true, discharge = true, painPeeing = true
                        )
                    )
                },
                DemoStep(R.string.demo_step_09) { c ->
                    c.openSymptomChecker(SymptomState()); c.dismissSymptomChecker()
                },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_period_title, R.string.demo_chapter_period_subtitle, listOf(
                DemoStep(R.string.demo_step_10) { c -> c.openTrack(Segment.PERIOD) },
                DemoStep(R.string.demo_step_11) { c -> c.openTrack(Segment.PERIOD) },
                DemoStep(R.string.demo_step_12) { c -> c.openTrack(Segment.PERIOD) },
                DemoStep(R.string.demo_step_13, DemoCaptionEdge.TOP) { c -> c.openTrack(Segment.PERIOD) },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_calendar_title, R.string.demo_chapter_calendar_subtitle, listOf(
                DemoStep(R.string.demo_step_14) { c -> c.openTrack(Segment.CALENDAR) },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_contraception_title, R.string.demo_chapter_contraception_subtitle, listOf(
                DemoStep(R.string.demo_step_15) { c -> c.openContraception(ContraceptionMethod.DEPO) },
                DemoStep(R.string.demo_step_16) { c -> c.openContraception(ContraceptionMethod.DEPO) },
                DemoStep(R.string.demo_step_17) { c -> c.openContraception(ContraceptionMethod.COC) },
                DemoStep(R.string.demo_step_18) { c -> c.openContraception(ContraceptionMethod.POP) },
                DemoStep(R.string.demo_step_19) { c -> c.openContraception(ContraceptionMethod.RING) },
                DemoStep(R.string.demo_step_20) { c -> c.openContraception(ContraceptionMethod.PATCH) },
                DemoStep(R.string.demo_step_21) { c -> c.openContraception(ContraceptionMethod.COIL) },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_prep_title, R.string.demo_chapter_prep_subtitle, listOf(
                DemoStep(R.string.demo_step_22) { c -> c.openTrack(Segment.PREP) },
                DemoStep(R.string.demo_step_23) { c -> c.openTrack(Segment.PREP) },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_diary_title, R.string.demo_chapter_diary_subtitle, listOf(
                DemoStep(R.string.demo_step_24) { c -> c.openTrack(Segment.DIARY) },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_info_title, R.string.demo_chapter_info_subtitle, listOf(
                DemoStep(R.string.demo_step_25) { c -> c.navigateTo(Routes.info()) },
                DemoStep(R.string.demo_step_26) { c -> c.navigateTo(Routes.info()) },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_services_title, R.string.demo_chapter_services_subtitle, listOf(
                DemoStep(R.string.demo_step_27) { c -> c.navigateTo("services") },
                DemoStep(R.string.demo_step_28) { c -> c.navigateTo("services") },
            )
        ),
        DemoChapter(
            R.string.demo_chapter_profile_title, R.string.demo_chapter_profile_subtitle, listOf(
                DemoStep(R.string.demo_step_29) { c -> c.navigateTo("profile") },
                DemoStep(R.string.demo_step_30) { c -> c.navigateTo("profile") },
                DemoStep(R.string.demo_step_31) { c -> c.openFeedback() },
                DemoStep(R.string.demo_step_32) { c -> c.dismissFeedback(); c.navigateTo("home") },
            )
        ),
    )
}
