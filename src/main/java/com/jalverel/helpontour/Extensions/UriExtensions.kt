/*
 * Returns a new Uri with one more query parameter, whose value comes from toString().
 */
package com.jalverel.helpontour.Extensions

import android.net.Uri

fun Uri.withQueryParam(name: String, value: Any): Uri = buildUpon().appendQueryParameter(name, value.toString()).build()
