"""Shared by the stand-ins in stubs/ (not a stand-in itself): a request handler that answers JSON,
and the loop that serves it on this machine."""
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class JsonHandler(BaseHTTPRequestHandler):
    def reply(self, status, data):
        body = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))


def serve(handler, port):
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("listening", flush=True)
    server.serve_forever()
