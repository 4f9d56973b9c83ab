/*
 * Outcomes passed to request callbacks; NetworkError and TIMEOUT come from transport failures, the
 * others from the status.
 */
package com.master.net

enum class ErrorCode {
    Success,Update,NetworkError,TIMEOUT,UnKnown,
    BAN
}
