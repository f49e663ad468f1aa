#!/usr/bin/env python3
"""Stand-in for the licence server that LicenseHandler asks (settings.ini [urls] licenseServer).

Not the real licence server: it answers every check with a refusal and a message, for any code.
Usage: python3 stubs/licence_server.py [port]   (default 49368, path /license/check)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/license/check":
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        body = json.dumps({
            "valid": False,
            "message": "License code %s is not valid for %s" % (request.get("code"), request.get("app")),
            "userMessage": "This licence server grants no licences.",
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 49368), Handler)
    print("listening", flush=True)
    server.serve_forever()
