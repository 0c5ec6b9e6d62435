package org.taltanex.chat.ui.components
