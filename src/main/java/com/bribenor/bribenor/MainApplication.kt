package com.bribenor.bribenor

import android.app.Application
import android.util.Log
import com.bribenor.bribenor.proxy.CorsProxyServer
import java.io.IOException

/**
 * Application class.
 * Starts the bundled CORS proxy server when the app starts
 */
class MainApplication : Application() {
    
    private var proxyServer: CorsProxyServer? = null
    
    override fun onCreate() {
        super.onCreate()
        
        // Start CORS proxy server on localhost:8080
        startProxy()
    }
    
    private fun startProxy() {
        // Start proxy server on fixed port 8080
        val port = 8080
        Log.d("MainApplication", "Starting CORS proxy server on port $port...")
        
        // The port is fixed at 8080, the same port as the fallback URL in getServerUrl.
        proxyServer = CorsProxyServer(
            port, 
            this,
        )
        
        // An IOException is only logged; proxyServer keeps the instance, so later callers still
        // reach it instead of getting null.
        try {
            proxyServer?.start()
            val proxyUrl = proxyServer?.getServerUrl()
            
            Log.d("MainApplication", "CORS proxy server started successfully!")
            Log.d("MainApplication", "Mobile app: https://localhost:$port (optimized)")
            Log.d("MainApplication", "PC access: $proxyUrl")
        } catch (e: IOException) {
            Log.e("MainApplication", "Failed to start CORS proxy server: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Get the proxy server URL from any component
     */
    fun getServerUrl(): String {
        // The fixed port-8080 URL is used only when no proxy instance exists.
        return proxyServer?.getServerUrl() ?: "https://localhost:8080"
    }
    
    /**
     * Get the proxy server instance
     */
    fun getProxyServer(): CorsProxyServer? {
        return proxyServer
    }
    
    override fun onTerminate() {
        super.onTerminate()
        proxyServer?.stop()
    }
}
