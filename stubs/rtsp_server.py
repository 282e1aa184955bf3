#!/usr/bin/python3
"""Stand-in for the RTSP camera: Debian's GStreamer RTSP server serving a live H.264 test pattern.

Usage: /usr/bin/python3 stubs/rtsp_server.py PORT
Serves rtsp://127.0.0.1:PORT/live and prints that URL once it is ready.
"""
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
port = sys.argv[1] if len(sys.argv) > 1 else "8554"
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service(port)
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch(
    "( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=30/1"
    " ! x264enc tune=zerolatency key-int-max=30"
    " ! rtph264pay name=pay0 pt=96 config-interval=1 )")
factory.set_shared(True)
server.get_mount_points().add_factory("/live", factory)
if server.attach(None) == 0:
    sys.exit("cannot listen on port " + port)
print("rtsp://127.0.0.1:%s/live" % port, flush=True)
GLib.MainLoop().run()
