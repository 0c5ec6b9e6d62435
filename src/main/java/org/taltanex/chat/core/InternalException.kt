/*
 * A plain Exception that carries only a message and adds no fields.
 */
package org.taltanex.chat.core

class InternalException(message: String) : Exception(message) {
    
}
