/*
 * Exposes file operations as a plugin: each incoming Action comes with JSON arguments, which are
 * decoded and passed to a private method. That method starts a coroutine on the io dispatcher,
 * calls the injected FileOps, and then switches to the main dispatcher to report back. The report
 * is sent through sendSuccess or sendFailure, tagged with the same Action and the caller's
 * callbackUid so the reply can be matched to its request. FileOps comes from Koin, so the file
 * module must be loaded before fileOps is first used, which create() takes care of.
 */
package com.zalnotec.instore.file

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.file.model.GetFilesArgs
import com.zalnotec.instore.file.model.ReadArgs
import com.zalnotec.instore.file.model.RemoveArgs
import com.zalnotec.instore.file.model.WriteArgs
import com.zalnotec.instore.file.model.WriteBytesArgs
import com.zalnotec.instore.file.model.WriteChunkedArgs
import com.zalnotec.instore.util.result.Result
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.koin.core.component.inject
import org.koin.core.context.loadKoinModules

/**
 * Config is handed to the Plugin base; scope, dispatchers, json, sendSuccess and sendFailure are
 * used here without being declared in this class.
 */
class File : Plugin<Action>(Config) {

    /**
     * Koin's inject() is lazy, so FileOps is looked up on first access from a coroutine, not at
     * construction; if fileModule was never loaded, that first access fails.
     */
    private val fileOps: FileOps by inject()

    /**
     * Provides the serializer for Action values to the Plugin base.
     */
    override val actionSerializer: KSerializer<Action>
        get() = Action.serializer()

    companion object {
        // Loads fileModule before building the instance, so the lazy fileOps lookup can resolve;
        // constructing File directly skips this step.
        fun create(): File {
            loadKoinModules(fileModule)
            return File()
        }
    }

    /**
     * Returns the launched Job; the blocking lookup runs on io and the reply is sent from main,
     * the same split every handler below follows.
     */
    private fun getFileNamesInDirectory(directory: String, callbackUid: String) = scope.launch(dispatchers.io) {
        val files = fileOps.getFileNamesInDirectory(directory)
        withContext(dispatchers.main) {
            when (files) {
                is Result.Ok -> {
                    // On success the names are sent as a JSON array of strings, e.g.
                    // ["a.txt","b.txt"]; on error only the message from the Result is sent.
                    sendSuccess(Action.GET_FILES,
                        json.encodeToString(ListSerializer(String.serializer()), files.item),
                        callbackUid)
                }
                is Result.Error -> {
                    sendFailure(Action.GET_FILES, files.msg, callbackUid)
                }
            }
        }
    }

    private fun writeToFile(directory: String, fileName: String, data: String, callbackUid: String) =
        scope.launch(dispatchers.io) {
            val writeToFileResult = fileOps.writeToFile(directory, fileName, data)
            withContext(dispatchers.main) {
                // A successful write sends no payload, only the Action and callbackUid, so the
                // caller learns just that it finished.
                when (writeToFileResult) {
                    is Result.Ok -> sendSuccess(Action.WRITE_TO_FILE, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(Action.WRITE_TO_FILE, writeToFileResult.msg, callbackUid)
                }
            }
        }

    private fun writeToChunkedFile(directory: String,
                                   fileName: String,
                                   extension: String,
                                   data: String,
                                   callbackUid: String) =
        scope.launch(dispatchers.io) {
            // The extension is passed to FileOps separately from fileName; how the chunks are
            // named and split is decided inside FileOps.
            val writeToFileResult = fileOps.writeToChunkedFile(directory, fileName, extension, data)
            withContext(dispatchers.main) {
                when (writeToFileResult) {
                    is Result.Ok -> sendSuccess(Action.WRITE_TO_CHUNKED_FILE, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(Action.WRITE_TO_CHUNKED_FILE, writeToFileResult.msg, callbackUid)
                }
            }
        }

    private fun writeBytesToFile(directory: String, fileName: String, data: ByteArray, callbackUid: String) =
        scope.launch(dispatchers.io) {
            // Same reply shape as writeToFile, but the content is a raw ByteArray rather than a
            // String.
            val writeToFileResult = fileOps.writeBytesToFile(directory, fileName, data)
            withContext(dispatchers.main) {
                when (writeToFileResult) {
                    is Result.Ok -> sendSuccess(Action.WRITE_BYTES_TO_FILE, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(Action.WRITE_BYTES_TO_FILE, writeToFileResult.msg, callbackUid)
                }
            }
        }

    private fun getFullPath(directory: String, fileName: String, callbackUid: String) =
        scope.launch(dispatchers.io) {
            // There is no Result here, so this handler always replies with success and never sends
            // failure.
            val directoryPath = fileOps.getDirectoryUrl(directory)
            withContext(dispatchers.main) {
                // The reply joins directory and name with a slash, e.g. directory path /data/app
                // and a.txt give /data/app/a.txt, whether or not the file exists.
                sendSuccess(Action.GET_FULL_PATH, "$directoryPath/$fileName", callbackUid)
            }
        }

    private fun readFile(directory: String, fileName: String, callbackUid: String) =
        scope.launch(dispatchers.io) {
            val readFileResult = fileOps.readFile(directory, fileName)
            withContext(dispatchers.main) {
                when (readFileResult) {
                    is Result.Ok -> sendSuccess(Action.READ_FILE, readFileResult.item, callbackUid)
                    is Result.Error -> sendFailure(Action.READ_FILE, readFileResult.msg, callbackUid)
                }
            }
        }

    private fun readFileCompressed(directory: String, fileName: String, callbackUid: String) =
        scope.launch(dispatchers.io) {
            // The reply has the same shape as readFile; any compression is handled inside FileOps,
            // and this method passes item through unchanged.
            val readFileResult = fileOps.readFileCompressed(directory, fileName)
            withContext(dispatchers.main) {
                when (readFileResult) {
                    is Result.Ok -> sendSuccess(Action.READ_FILE_COMPRESSED, readFileResult.item, callbackUid)
                    is Result.Error -> sendFailure(Action.READ_FILE_COMPRESSED, readFileResult.msg, callbackUid)
                }
            }
        }

    private fun removeFile(directory: String, fileName: String, callbackUid: String) =
        scope.launch(dispatchers.io) {
            // Success carries no payload, just like the write handlers.
            val removeFileResult = fileOps.removeFile(directory, fileName)
            withContext(dispatchers.main) {
                when (removeFileResult) {
                    is Result.Ok -> sendSuccess(Action.REMOVE_FILE, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(Action.REMOVE_FILE, removeFileResult.msg, callbackUid)
                }
            }
        }

    /**
     * Runs on the caller's thread and only decodes the arguments and launches work; the result
     * always arrives later through the callback.
     */
    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        // Every handled branch asserts data and callbackUid with !!, so a null value throws
        // NullPointerException synchronously, and malformed JSON throws from decodeFromString
        // before anything is launched; actions with no branch here are ignored.
        when (action) {
            Action.GET_FILES -> {
                val args = json.decodeFromString(GetFilesArgs.serializer(), data!!)
                getFileNamesInDirectory(
                    directory = args.directory,
                    callbackUid = callbackUid!!
                )
            }
            Action.GET_FULL_PATH -> {
                // GET_FULL_PATH reuses ReadArgs because it needs the same directory and fileName
                // pair as a read.
                val args = json.decodeFromString(ReadArgs.serializer(), data!!)
                getFullPath(
                    directory = args.directory,
                    fileName = args.fileName,
                    callbackUid = callbackUid!!
                )
            }
            Action.WRITE_TO_FILE -> {
                // WriteArgs carries the text content in data, as well as the target location.
                val args = json.decodeFromString(WriteArgs.serializer(), data!!)
                writeToFile(
                    directory = args.directory,
                    fileName = args.fileName,
                    data = args.data,
                    callbackUid = callbackUid!!
                )
            }
            Action.WRITE_TO_CHUNKED_FILE -> {
                // WriteChunkedArgs adds extension to the usual directory, fileName and data
                // fields.
                val args = json.decodeFromString(WriteChunkedArgs.serializer(), data!!)
                writeToChunkedFile(
                    directory = args.directory,
                    fileName = args.fileName,
                    extension = args.extension,
                    data = args.data,
                    callbackUid = callbackUid!!
                )
            }
            Action.WRITE_BYTES_TO_FILE -> {
                // WriteBytesArgs supplies data as a ByteArray, which matches writeBytesToFile's
                // parameter type.
                val args = json.decodeFromString(WriteBytesArgs.serializer(), data!!)
                writeBytesToFile(
                    directory = args.directory,
                    fileName = args.fileName,
                    data = args.data,
                    callbackUid = callbackUid!!
                )
            }
            Action.READ_FILE -> {
                val args = json.decodeFromString(ReadArgs.serializer(), data!!)
                readFile(
                    directory = args.directory,
                    fileName = args.fileName,
                    callbackUid = callbackUid!!
                )
            }
            Action.READ_FILE_COMPRESSED -> {
                // This uses the same ReadArgs as READ_FILE; only the FileOps call differs.
                val args = json.decodeFromString(ReadArgs.serializer(), data!!)
                readFileCompressed(
                    directory = args.directory,
                    fileName = args.fileName,
                    callbackUid = callbackUid!!
                )
            }
            Action.REMOVE_FILE -> {
                // RemoveArgs names the file to delete by directory and fileName.
                val args = json.decodeFromString(RemoveArgs.serializer(), data!!)
                removeFile(
                    directory = args.directory,
                    fileName = args.fileName,
                    callbackUid = callbackUid!!
                )
            }
            else -> Unit
        }
    }
}
