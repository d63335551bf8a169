/*
 * Declares nine abstract string properties for a firmware entry, which each subclass must supply;
 * the class holds no logic itself.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response

abstract class BaseFirmwareInfo {
    abstract val id: String
    abstract val targetId: String
    abstract val partNumber: String
    abstract val version: String
    abstract val name: String
    abstract val type: String
    abstract val description: String
    abstract val dateCreated: String
    abstract val dateModified: String
}
