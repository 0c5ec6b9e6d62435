package org.taltanex.chat
