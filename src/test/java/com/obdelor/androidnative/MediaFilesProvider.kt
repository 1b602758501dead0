/*
 * A test content provider that opens registered files read-only and answers every other call with
 * an empty result.
 */
package com.obdelor.androidnative

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * The device's "media" provider, as the host has it: serves the files registered under a
 * content URI, and records which URIs were opened.
 */
class MediaFilesProvider : ContentProvider() {
  companion object {
    /**
     * Shared by every instance and every test, so each test must clear both collections itself, as
     * setUp does.
     */
    val files = HashMap<Uri, File>()
    val opened = ArrayList<Uri>()
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    // Recorded before the lookup, so URIs that fail with FileNotFoundException are listed too.
    // This lets tests see the order in which URIs were tried.
    opened += uri
    val file = files[uri] ?: throw FileNotFoundException(uri.toString())
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun onCreate() = true

  /**
   * Unregistered URIs report JPEG as well.
   */
  override fun getType(uri: Uri): String = if (files[uri]?.extension == "png") "image/png" else "image/jpeg"

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
