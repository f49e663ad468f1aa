#!/usr/bin/env python3
"""Stand-in for the Moneybird API v2 that MoneybirdDatasource calls (settings.ini [urls] moneybirdApi).

Not Moneybird: a small server that keeps administrations and their records from a JSON data file
and serves them the way MoneybirdDatasource and MoneybirdDataloader read them:
  GET  /api/v2/administrations.json
  GET  /api/v2/<administration>/<kind>.json?page=&per_page=&updated_after=
  GET  /api/v2/<administration>/<kind>/synchronization.json        -> [{"id", "version"}]
  POST /api/v2/<administration>/<kind>/synchronization.json {"ids"} -> the records with those ids
Every call needs "Authorization: Bearer <token>" with the data file's token.
Data file: {"token": "...", "administrations": [{"id": ..., "name": ...}],
            "records": {"<administration id>": {"<kind>": [{"id": ..., "version": ..., ...}]}}}
Usage: python3 stubs/moneybird.py <port> <data file>
"""
import json
import sys
from urllib.parse import parse_qs, urlsplit

from json_handler import JsonHandler, serve

PREFIX = "/api/v2/"


class Handler(JsonHandler):
    def route(self):
        """The records list a call names and the query, or None after an error reply."""
        if self.headers.get("Authorization") != "Bearer " + DATA["token"]:
            self.reply(401, {"error": "Token is invalid"})
            return None
        url = urlsplit(self.path)
        path = url.path[len(PREFIX):] if url.path.startswith(PREFIX) else None
        if path == "administrations.json" and self.command == "GET":
            self.reply(200, DATA["administrations"])
            return None
        parts = (path or "").removesuffix(".json").split("/")
        records = DATA["records"].get(parts[0], {}).get(parts[1]) if len(parts) > 1 else None
        if records is None or len(parts) > 3 or (len(parts) == 3 and parts[2] != "synchronization"):
            self.reply(404, {"error": "Not found"})
            return None
        return records, len(parts) == 3, parse_qs(url.query)

    def do_GET(self):
        found = self.route()
        if found is None:
            return
        records, sync, query = found
        if sync:
            self.reply(200, [{"id": r["id"], "version": r["version"]} for r in records])
            return
        after = query.get("updated_after", [""])[0]
        records = [r for r in records if r.get("updated_at", "") > after]
        per_page = int(query.get("per_page", ["50"])[0])
        page = int(query.get("page", ["1"])[0])
        self.reply(200, records[(page - 1) * per_page:page * per_page])

    def do_POST(self):
        found = self.route()
        if found is None:
            return
        records, sync, _ = found
        if not sync:
            self.reply(405, {"error": "Method not allowed"})
            return
        ids = json.loads(self.body() or b"{}").get("ids", [])
        self.reply(200, [r for r in records if int(r["id"]) in ids])


if __name__ == "__main__":
    with open(sys.argv[2]) as f:
        DATA = json.load(f)
    serve(Handler, int(sys.argv[1]))
