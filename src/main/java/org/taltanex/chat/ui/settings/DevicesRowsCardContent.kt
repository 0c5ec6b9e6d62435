/*
 * Builds the devices part of a settings card inside the caller's column: a summary row that runs
 * onDevices, a divider, then a button that runs onLinkDevice. The summary reads the device list
 * and license from caller-held states, so Compose redraws it when either changes.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.taltanex.chat.core.Device
import org.taltanex.chat.core.License
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcons

internal class DevicesRowsCardContent(
	private val onDevices: () -> Unit,
	private val devicesState: MutableState<List<Device>?>,
	private val licenseState: MutableState<License?>,
	private val onLinkDevice: () -> Unit,
) {
	@Composable
	operator fun invoke(scope: ColumnScope) {
		with(scope) {
			// A null list means still loading. With 3 devices, maxDevices 5 and this device
			// present, the summary is "3 of 5 devices · This <platform> device". With no license
			// or maxDevices 0 it is "3 devices", or "1 device" for one.
			val devices = devicesState.value
			// Only the first device flagged thisDevice is used. If none is flagged, the platform
			// suffix is left off.
			val thisDevice = devices?.firstOrNull { it.thisDevice }
			// With a device limit the summary shows "n of max", otherwise just the count
			val summary =
				if (devices == null) {
					"Loading\u2026"
				} else if ((licenseState.value?.maxDevices ?: 0) > 0) {
					"${devices.size} of ${licenseState.value!!.maxDevices} devices" + (if (thisDevice != null) " \u00b7 This ${platformName(
						thisDevice.platform
					)} device" else "")
				} else {
					"${devices.size} device${if (devices.size != 1) "s" else ""}"
				}
			SettingsRow(
				"Devices",
				summary,
				onDevices,
			)
			RowDivider()
			// The button spans the full width with 12dp padding and sits at the top start.
			Box(
				Modifier.fillMaxWidth().padding(12.dp),
				contentAlignment = Alignment.TopStart
			) {
				IceButton(
					"Link new device",
					onLinkDevice,
					kind = IceButtonKind.Ghost,
					size = IceButtonSize.Md,
					icon = IceIcons.qr
				)
			}
		}
	}
}
