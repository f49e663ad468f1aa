#!/usr/bin/env python3
"""Stand-in for the licence server that LicenseHandler asks (settings.ini [urls] licenseServer).

Not the real licence server: it answers every check with a refusal and a message, for any code.
Usage: python3 stubs/licence_server.py [port]   (default 49368, path /license/check)
"""
import json
import sys

from json_handler import JsonHandler, serve


class Handler(JsonHandler):
    def do_POST(self):
        if self.path != "/license/check":
            self.send_error(404)
            return
        request = json.loads(self.body() or b"{}")
        self.reply(200, {
            "valid": False,
            "message": "License code %s is not valid for %s" % (request.get("code"), request.get("app")),
            "userMessage": "This licence server grants no licences.",
        })


if __name__ == "__main__":
    serve(Handler, int(sys.argv[1]) if len(sys.argv) > 1 else 49368)
