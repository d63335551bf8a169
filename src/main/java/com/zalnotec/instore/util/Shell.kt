/*
 * Runs an external command and captures its output. executeShell drains standard output and then
 * standard error through readStream, waits for exit and wraps all three in a ShellCommandResult. A
 * nonzero exit code, an IOException or an interruption becomes an Error carrying text.
 */
package com.zalnotec.instore.util

import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

fun executeShell(command: Array<String>, lineBreak: String): Result<ShellCommandResult, SimpleError> {
    try {
        val runtime: Runtime = Runtime.getRuntime()
        val process: Process = runtime.exec(command)
        val stdInput = BufferedReader(InputStreamReader(process.inputStream))
        val stdError = BufferedReader(InputStreamReader(process.errorStream))
        // Read before waiting, so a child with more output than the pipe holds is not left blocked.
        val outputStr = readStream(lineBreak, stdInput)
        val errorStr = readStream(lineBreak, stdError)
        process.waitFor()
        val statusCode = process.exitValue()
        val result = ShellCommandResult(
            output = outputStr,
            error = errorStr,
            exitValue = statusCode,
        )
        // Only exit code 0 counts as success; for any other code the whole result, both streams
        // included, becomes the error message.
        return if (result.exitValue == 0) {
            Result.Ok(result)
        } else {
            Result.Error(result.toString())
        }
    } catch (exc: InterruptedException) {
        return Result.Error(exc.toString())
    } catch (exc: IOException) {
        return Result.Error(exc.toString())
    }
}

private fun readStream(lineBreak: String, stream: BufferedReader): String {
    val stringBuffer = StringBuffer()
    stream.useLines { lines ->
        lines.forEach {
            // Every line, the last included, gets lineBreak appended, so with "\n" the lines a and
            // b read back as "a\nb\n".
            stringBuffer.append(it).append(lineBreak)
        }
    }
    return stringBuffer.toString()
}
