/*
 * Writes a config record's raw bytes to a new randomly named .bin file in a backup directory,
 * which defaults to .mypool/adapter-backups under the user's home, and returns that file.
 */
package com.prinoto.adapterupdater.host

import com.screenlogic.firmware.HlBrickConfigRecord
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID

fun saveConfigBackup(
    record: HlBrickConfigRecord,
    directory: Path = File(System.getProperty("user.home"), ".mypool/adapter-backups").toPath(),
): File {
    Files.createDirectories(directory)
    // Permission changes are best effort; non-POSIX file systems ignore them.
    runCatching { Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------")) }
    val path = directory.resolve("${UUID.randomUUID()}.bin")
    // createFile fails if the name already exists, and the owner-only mode is set before any bytes
    // are written.
    Files.createFile(path)
    runCatching { Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------")) }
    Files.write(path, record.bytes)
    return path.toFile()
}
