/*
 * Shows the bonded Bluetooth devices as name and address lines in a plain ListView, and on a tap
 * opens an RFCOMM socket to the picked device. The connected socket is left in the companion's
 * socket field for other code to write to, and the screen finishes with RESULT_OK. On IOException
 * the trace is printed and the screen stays open.
 */
package it.privodex

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.util.UUID

// Lists the paired Bluetooth devices; the one picked is connected as a serial port for printing.
@SuppressLint("MissingPermission")
class DeviceList : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With no Bluetooth adapter (null) or nothing paired, the list is simply empty.
        val devices = adapter?.bondedDevices?.toList().orEmpty()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, devices.map { "${it.name}\n${it.address}" })
        list.setOnItemClickListener { _, _, position, _ ->
            adapter?.cancelDiscovery()
            // connect() blocks, so it runs on its own thread, and setResult and finish go back
            // through runOnUiThread.
            Thread {
                try {
                    val device = devices[position]
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT)
                    socket?.connect()
                    runOnUiThread {
                        setResult(RESULT_OK)
                        finish()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }.start()
        }
        setContentView(list)
    }

    companion object {
        private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        var socket: BluetoothSocket? = null
    }
}
