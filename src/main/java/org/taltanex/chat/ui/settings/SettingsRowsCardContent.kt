/*
 * Renders the Privacy settings card as a fixed sequence of rows separated by dividers, with every
 * value coming from state holders passed into the constructor. Toggle rows hand their state to
 * dedicated toggle composables. Read receipts and typing indicators both receive readReceipts,
 * typing and privacyError. The blocked-contacts row only sets a flag, and the timer picker updates
 * prefs before launching a server call on scope.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.PillSize
import org.taltanex.chat.ui.theme.Ice

/**
 * The Privacy card's rows; invoke it with the card's ColumnScope.
 */
internal class SettingsRowsCardContent(
    private val blockedList: MutableState<Boolean>,
    private val prefs: AppPrefs,
    private val privacyError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val core: Core,
    private val readReceipts: MutableState<Boolean>,
    private val typing: MutableState<Boolean>,
    private val blockedCount: MutableState<Int?>,
    private val screen: State<Boolean>,
    private val keyboard: State<Boolean>,
    private val relay: State<Boolean>,
    private val timer: State<String>
) {
    @Composable
    operator fun invoke(rowsCard: ColumnScope) {
        // Both privacy toggles receive privacyError, and its current value is shown as this row's
        // hint.
        SettingsRow(
            label = "Read receipts",
            hint = privacyError.value,
            onClick = null,
        ) { ReadReceiptsToggle(scope, core, readReceipts, typing, privacyError) }
        RowDivider()

        SettingsRow(
            label = "Typing indicators",
            hint = null,
            onClick = null,
        ) { TypingIndicatorsToggle(scope, core, readReceipts, typing, privacyError) }
        RowDivider()

        // This row has no trailing control. Tapping it sets blockedList to true, and nothing in
        // this class sets it back to false.
        SettingsRow(
            label = "Blocked contacts",
            hint = run {
                // Both null and 0 give "No one is blocked". A count of 1 gives "1 person", and 5
                // gives "5 people".
                val count = blockedCount.value
                when {
                    count == null || count == 0 -> "No one is blocked"
                    count == 1 -> "1 person"
                    else -> "$count people"
                }
            },
            onClick = { blockedList.value = true },
        )
        RowDivider()

        SettingsRow(
            label = "Screen security",
            hint = "Block screenshots, hide in app switcher",
            onClick = null,
        ) { ScreenSecurityToggle(prefs, screen) }
        RowDivider()

        SettingsRow(
            label = "Incognito keyboard",
            hint = "Asks your keyboard not to learn what you type",
            onClick = null,
        ) { IncognitoKeyboardToggle(prefs, keyboard) }
        RowDivider()

        // AppLockRows takes only prefs and no state holder from this class.
        AppLockRows(prefs)
        RowDivider()

        SettingsRow(
            label = "Always relay calls",
            hint = "Hides your IP address from the other person",
            onClick = null,
        ) { AlwaysRelayCallsToggle(prefs, relay) }
        RowDivider()

        // The timer uses a label stacked above a picker instead of a SettingsRow, with 16dp
        // padding on every side.
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)) {
            Text(
                text = "Default disappearing timer",
                color = Ice.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The launched call reads prefs.defaultTimerSeconds() back after defaultTimerSetter
            // writes the chosen option. Because of that, the server receives the seconds value
            // stored in prefs, and the local write must happen first.
            PillSelect(
                options = TIMER_OPTIONS,
                value = timer.value,
                // Stored locally first, then sent to the server in the background.
                onChange = { defaultTimerSetter(prefs)(it); scope.launch { setDefaultTimer(core, prefs.defaultTimerSeconds()) } },
                size = PillSize.Sm,
            )
        }
    }
}
