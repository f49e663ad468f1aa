#!/usr/bin/env python3
"""Stand-in for Exact Online and its OAuth helper pages, as ExactOnlineReturnController and ExactRequest
call them (the datasource's redirectUri and settings.ini [urls] exactOnlineApi point here).

Not Exact Online: it signs in no one. It knows the clients of a JSON data file and hands out tokens:
  POST /startauth.php     ref, clientId, clientSecret, returnUrl -> redirect to returnUrl with
                          eo_code, ref, access_token, token_type, expires_in, refresh_token
  POST /refreshtoken.php  client_id, client_secret, refresh_token -> JSON with a new token pair;
                          the old pair stops working
  GET  /api/v1/current/Me?$select=...  with "Authorization: Bearer <access token>" -> the client's
                          user record, {"d": {"results": [...]}}, limited to the selected fields
Access tokens last expires_in (600) seconds.
Data file: {"clients": {"<client id>": {"secret": "...", "me": {"UserID": ..., ...}}}}
Usage: python3 stubs/exactonline.py <port> <data file>
"""
import json
import secrets
import sys
import time
from urllib.parse import parse_qs, urlencode, urlsplit

from json_handler import JsonHandler, serve

EXPIRES_IN = 600
ACCESS = {}   # access token -> (client id, expiry time)
REFRESH = {}  # refresh token -> (client id, its access token)


def issue(client_id):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    ACCESS[access] = (client_id, time.time() + EXPIRES_IN)
    REFRESH[refresh] = (client_id, access)
    return {"access_token": access, "token_type": "bearer", "expires_in": str(EXPIRES_IN), "refresh_token": refresh}


class Handler(JsonHandler):
    def form(self):
        data = parse_qs(self.body().decode())
        return {k: v[0] for k, v in data.items()}

    def do_POST(self):
        f = self.form()
        if self.path == "/startauth.php":
            client = CLIENTS.get(f.get("clientId"))
            if client is None or client["secret"] != f.get("clientSecret"):
                self.reply(400, {"error": "invalid_client"})
                return
            query = dict(eo_code=secrets.token_hex(8), ref=f.get("ref"), **issue(f["clientId"]))
            self.send_response(302)
            self.send_header("Location", f["returnUrl"] + "?" + urlencode(query))
            self.send_header("Content-Length", "0")
            self.end_headers()
        elif self.path == "/refreshtoken.php":
            client_id, access = REFRESH.get(f.get("refresh_token"), (None, None))
            client = CLIENTS.get(client_id)
            if client is None or client_id != f.get("client_id") or client["secret"] != f.get("client_secret"):
                self.reply(400, {"error": "invalid_grant"})
                return
            del REFRESH[f["refresh_token"]]
            ACCESS.pop(access, None)
            self.reply(200, issue(client_id))
        else:
            self.reply(404, {"error": "Not found"})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/v1/current/Me":
            self.reply(404, {"error": "Not found"})
            return
        auth = self.headers.get("Authorization", "")
        client_id, expires = ACCESS.get(auth.removeprefix("Bearer "), (None, 0))
        if client_id is None or expires < time.time():
            self.reply(401, {"error": "Unauthorized"})
            return
        me = CLIENTS[client_id]["me"]
        fields = parse_qs(url.query).get("$select", [",".join(me)])[0].split(",")
        result = {"__metadata": {"type": "Exact.Web.Api.System.Me"}}
        result.update({k: me[k] for k in fields if k in me})
        self.reply(200, {"d": {"results": [result]}})


if __name__ == "__main__":
    with open(sys.argv[2]) as f:
        CLIENTS = json.load(f)["clients"]
    serve(Handler, int(sys.argv[1]))
