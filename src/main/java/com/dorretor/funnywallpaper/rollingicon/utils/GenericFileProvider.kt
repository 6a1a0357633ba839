/*
 * Subclasses the support-library FileProvider without adding any behaviour.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider()
