/*
 * Builds the Retrofit client for I2AAPI from a Gson converter and an OkHttp client with 60-second
 * connect and read timeouts. The base URL is the given url, or the server root plus ID_APP when
 * url is null or empty. The two constructors differ only in how Gson handles dates.
 */
package es.i2a.cronos.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class I2AAPIService {
    @get:JvmName("i2AAPI") val i2AAPI: I2AAPI
    fun getI2AAPI(): I2AAPI = i2AAPI

    constructor(url: String?) {
        // Every Date field is read and written with this single pattern.
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
        val retrofit = Retrofit.Builder()
            .baseUrl(if (!Utils.stringIsNullOrEmpty(url)) url!! else URL_SERVICES + ID_APP)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(
                OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS).build()
            )
            .build()
        // The created proxy is kept for the service's lifetime and returned by getI2AAPI.
        i2AAPI = retrofit.create(I2AAPI::class.java)
    }

    constructor(url: String?, dateFormat: String) {
        // SimpleDateFormat reads every S digit as milliseconds, so a six-digit fraction is cut to
        // its first three digits and read with SSS.
        val millisecondsFormat = dateFormat.replace("SSSSSS", "SSS")
        // The regex trims any fraction of four or more digits, not only six. Each value gets its
        // own formatter with the US locale, so no formatter is shared.
        val gson: Gson = GsonBuilder().setDateFormat(dateFormat)
            .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ ->
                SimpleDateFormat(millisecondsFormat, Locale.US).parse(json.asString.replace(Regex("(\\.\\d{3})\\d+"), "$1"))
            })
            .create()
        val retrofit = Retrofit.Builder()
            .baseUrl(if (!Utils.stringIsNullOrEmpty(url)) url!! else URL_SERVICES + ID_APP)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(
                OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS).build()
            )
            .build()
        i2AAPI = retrofit.create(I2AAPI::class.java)
    }
}
