/*
 * Routes lift and lower for buffer-serialized types through liftFromRustBuffer and
 * lowerIntoRustBuffer, carrying values as RustBuffer.ByValue.
 */
package org.taltanex.chat.core

/**
 * @suppress
 */
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        return liftFromRustBuffer(value)
    }
    override fun lower(value: KotlinType): RustBuffer.ByValue {
        return lowerIntoRustBuffer(value)
    }
}
