/*
 * The callback a printer connection calls with each chunk of bytes the printer sends back.
 */
package connectprinter

/**
 * Takes the bytes that a printer sends back.
 */
interface DataListener {
    fun onData(data: ByteArray)
}
