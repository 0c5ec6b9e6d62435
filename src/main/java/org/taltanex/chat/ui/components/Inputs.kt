/*
 * Provides styled Compose input controls: a labeled text field, a digit keypad, a single-choice
 * pill row, an animated switch, and a wrapper that changes IME options for the text inputs inside
 * it. None of them stores the value being edited. Each one shows what the caller passes in and
 * reports changes through callbacks, so the caller has to feed the new value back for it to
 * appear. The field, keypad keys and pills remember a MutableInteractionSource and read focus or
 * press state from it to pick colors. Colors come from the Ice theme object.
 */
package org.taltanex.chat.ui.components

import android.view.inputmethod.EditorInfo
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

/**
 * Supplied to IceInput's field through LocalTextSelectionColors. The getter is composable, so it
 * can be read only during composition, and it builds a new TextSelectionColors on every read.
 */
val IceSelectionColors: TextSelectionColors
    @Composable
    get() = TextSelectionColors(
        handleColor = Ice.accent,
        backgroundColor = Ice.accent.copy(alpha = 0.35f),  // selection band
    )

/**
 * A controlled field: it displays value and sends each edit to onValueChange, so typing shows
 * nothing unless the caller updates value. maxLines defaults from singleLine, giving 1 when true
 * and Int.MAX_VALUE when false. A non-null error tints the border and adds a message below the
 * field.
 */
@Composable
fun IceInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    error: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    icon: IceIconDef? = null,
    enabled: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The same source is passed to BasicTextField, so focused tracks the field's real focus.
    // remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)

    // Focus wins over error: a focused field with an error gets the accent border, while the error
    // text below stays visible.
    val borderColor = when {
        focused -> Ice.accent
        error != null -> Ice.danger.copy(alpha = 0.6f)
        else -> Ice.line
    }

    // spacedBy puts 6dp only between children that are present, so an absent label or error leaves
    // no gap.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label != null) {
            Text(
                text = label.uppercase(),
                color = Ice.soft,
                style = iceFont(
                    TextStyle(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.3.em,
                        lineHeight = 15.sp,
                    )
                ),
            )
        }

        // These selection colors apply only to the text field composed inside this provider.
        CompositionLocalProvider(LocalTextSelectionColors provides IceSelectionColors) {
            // Autocorrect is always off. The keyboard type and IME action come straight from the
            // parameters.
            val keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = keyboardType,
                imeAction = imeAction,
            )
            // iceGlow sits before clip, so whatever it draws is not cut to the shape. The
            // background and border follow the clip, so they fill and outline the 12dp rounded
            // rectangle.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                singleLine = singleLine,
                minLines = minLines,
                maxLines = maxLines,
                visualTransformation = visualTransformation,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                interactionSource = interaction,
                cursorBrush = SolidColor(Ice.accent),
                textStyle = iceFont(
                    TextStyle(
                        color = Ice.text,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .iceGlow(shape, Ice.glowSoft, 40.dp, focused)
                    .clip(shape)
                    .background(Ice.surface)
                    .border(1.dp, borderColor, shape),
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon tint switches with focus, the same way the border does.
                        if (icon != null) {
                            IceIcon(
                                icon = icon,
                                size = 18.dp,
                                tint = if (focused) Ice.text else Ice.dim,
                            )
                            Spacer(Modifier.width(10.dp))
                        }
                        // The Box fills the remaining width, so the placeholder and the typed text
                        // start at the same point. Single-line fields center their content
                        // vertically, and multi-line fields pin it to the top.
                        Box(modifier = Modifier.fillMaxWidth(),
                            contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart) {
                            // The placeholder is drawn under the text in the same Box and
                            // disappears with the first character. A value made only of spaces
                            // counts as non-empty and hides it.
                            if (value.isEmpty() && placeholder != null) {
                                Text(
                                    text = placeholder,
                                    color = Ice.dim,
                                    fontSize = 14.sp,
                                )
                            }
                            // BasicTextField's decorationBox must call innerTextField exactly
                            // once, or the editable text is not shown.
                            innerTextField()
                        }
                    }
                },
            )
        }

        if (error != null) {
            Text(
                text = error,
                color = Ice.danger,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Emits each digit as a one-character string through onKey and keeps no entered value, so the
 * caller accumulates the digits. The layout is a 3×3 grid for 1–9, then a row with a blank slot, 0
 * and backspace. If onBackspace is null, the backspace button still responds to taps but does
 * nothing.
 */
@Composable
fun Numpad(
    onKey: (String) -> Unit,
    modifier: Modifier = Modifier,
    onBackspace: (() -> Unit)? = null,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // Each key's lambda captures its own d, so a tap reports the digit printed on that key.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                row.forEach { d -> NumpadKey(digit = d, onClick = { onKey(d) }) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The spacer matches the 72dp key size, so 0 lines up under 8 and backspace under 9.
            Spacer(Modifier.size(72.dp)) // empty slot to keep 0 centered-ish
            NumpadKey(digit = "0", onClick = { onKey("0") })
            // The backspace button has its own interaction source, which drives its press scale
            // and icon tint. indication = null turns off the ripple.
            val interaction = remember { MutableInteractionSource() }
            val pressed by interaction.collectIsPressedAsState()
            // The semantics block gives the icon-only button the spoken label "Delete".
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .pressScale(interaction, 0.95f)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .clickable(interactionSource = interaction, indication = null,
                        role = androidx.compose.ui.semantics.Role.Button) { onBackspace?.invoke() }
                    .semantics { contentDescription = "Delete" },
                contentAlignment = Alignment.Center,
            ) {
                // The icon lightens while pressed because this button has no background to change.
                IceIcon(IceIcons.backspace, size = 24.dp, tint = if (pressed) Ice.soft else Ice.dim)
            }
        }
    }
}

/**
 * One round 72dp key. With the ripple off, press feedback comes from pressScale and from the
 * background and border switching to accent tints while pressed.
 */
@Composable
private fun NumpadKey(digit: String, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .size(72.dp)
            .pressScale(interaction, 0.95f)
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(if (pressed) Ice.accent.copy(alpha = 0.2f) else Ice.card.copy(alpha = 0.7f))
            .border(1.dp, if (pressed) Ice.accent.copy(alpha = 0.5f) else Ice.line,
                androidx.compose.foundation.shape.CircleShape)
            .clickable(interactionSource = interaction, indication = null,
                role = androidx.compose.ui.semantics.Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = digit, color = Ice.text, fontSize = 24.sp,
            fontWeight = FontWeight.Light, lineHeight = 24.sp)
    }
}

/**
 * The selected option is any option whose value equals value. If none match, nothing is
 * highlighted, and duplicate option values would highlight together. Tapping the pill that is
 * already selected calls onChange again with the same value.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PillSelect(
    options: List<PillOption>,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    size: PillSize = PillSize.Md,
) {
    // selectableGroup plus the RadioButton role on each pill lets accessibility services treat the
    // pills as a single radio group. FlowRow wraps the pills onto new lines with 8dp gaps.
    FlowRow(
        modifier = modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { opt ->
            val selected = opt.value == value
            // remember inside forEach is keyed by call position, so each pill slot keeps its own
            // interaction source.
            val interaction = remember { MutableInteractionSource() }
            val pressed by interaction.collectIsPressedAsState()
            val bg = if (selected) Ice.accent.copy(alpha = 0.2f) else Color.Transparent
            // Selected wins over pressed, so pressing the selected pill keeps the full accent
            // border.
            val borderColor = when {
                selected -> Ice.accent
                pressed -> Ice.accent.copy(alpha = 0.3f)
                else -> Ice.highlight.copy(alpha = 0.10f)
            }
            // Padding comes after selectable, so the tap target includes the padding. Only
            // PillSize.Sm gets the 12dp × 4dp padding and 11sp text, and every other size gets
            // 16dp × 6dp and 12sp.
            Box(
                modifier = Modifier
                    .pressScale(interaction, 0.95f)
                    .iceGlow(CircleShape, enabled = selected)
                    .clip(CircleShape)
                    .background(bg)
                    .border(1.dp, borderColor, CircleShape)
                    .selectable(selected = selected, interactionSource = interaction,
                        indication = null, role = androidx.compose.ui.semantics.Role.RadioButton,
                        onClick = { onChange(opt.value) })
                    .padding(
                        horizontal = if (size == PillSize.Sm) 12.dp else 16.dp,
                        vertical = if (size == PillSize.Sm) 4.dp else 6.dp,
                    ),
            ) {
                // The label brightens while pressed, even on an unselected pill.
                Text(
                    text = opt.label,
                    color = if (selected || pressed) Ice.soft else Ice.dim,
                    fontWeight = FontWeight.Medium,
                    fontSize = if (size == PillSize.Sm) 11.sp else 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/**
 * A 48×28dp switch. Its track color and thumb position both animate over 200ms toward targets set
 * by checked. The glow is enabled only while checked.
 */
@Composable
fun IceToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    val track by animateColorAsState(
        targetValue = if (checked) Ice.accent else Ice.highlight.copy(alpha = 0.15f),
        animationSpec = tween(200),
        label = "track",
    )
    // The thumb starts at 4dp when off and 24dp when on. A 20dp thumb at 24dp ends at 44dp,
    // leaving the same 4dp margin on the right of the 48dp track as on the left.
    val x by animateDpAsState(
        targetValue = if (checked) 24.dp else 4.dp,
        animationSpec = tween(200),
        label = "thumb",
    )
    // When disabled, the whole switch is drawn at 0.4 alpha and toggleable ignores taps. The
    // toggleable still reports Role.Switch and the checked state to accessibility.
    Box(
        modifier = modifier
            .size(48.dp, 28.dp)
            .iceAlpha(if (enabled) 1f else 0.4f)
            .iceGlow(CircleShape, Ice.glow, enabled = checked)
            .clip(CircleShape)
            .background(track)
            .toggleable(
                value = checked,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .then(
                if (contentDescription != null) {
                    // A semantics label is added only when a description is given. Otherwise the
                    // plain Modifier adds nothing, so no empty label is set.
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Thumb
        Box(
            Modifier
                .offset(x = x)
                .size(20.dp)
                .shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape)
        )
    }
}

/**
 * Wraps [content] so that, while [enabled] is true, text inputs started inside
 * it ask the IME not to learn from what is typed
 * (`IME_FLAG_NO_PERSONALIZED_LEARNING` on the [EditorInfo]).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun IncognitoKeyboard(
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // The interceptor reads the current flag each time an input method starts.
    val updatedEnabled by rememberUpdatedState(enabled)
    // remember has no keys, so a single interceptor lives as long as this composable. It sees
    // changes to enabled only through updatedEnabled, which affects input sessions started after
    // the change.
    val interceptor = remember {
        object : PlatformTextInputInterceptor {
            /**
             * The return type is Nothing because startInputMethod never returns normally. When
             * disabled, the pass-through call below ends this function, and the wrapped request is
             * reached only when enabled.
             */
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                session: PlatformTextInputSession,
            ): Nothing {
                if (!updatedEnabled) {
                    // Pass through unchanged.
                    session.startInputMethod(request)
                }
                // Wrap to inject the IME flag into the EditorInfo filled in by
                // the original request.
                session.startInputMethod(
                    PlatformTextInputMethodRequest { outAttrs ->
                        val connection = request.createInputConnection(outAttrs)
                        // The flag is ORed in after createInputConnection so that whatever the
                        // wrapped request wrote into outAttrs is kept. Setting it earlier could be
                        // overwritten when the request assigns imeOptions. For example, an
                        // action-done option set by the field stays in place and the no-learning
                        // bit is added on top.
                        outAttrs.imeOptions = outAttrs.imeOptions or
                            EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                        connection
                    }
                )
            }
        }
    }
    // The interceptor applies to text inputs that start inside content. Inputs outside this call
    // are not affected.
    InterceptPlatformTextInput(interceptor, content)
}
