#!/usr/bin/env python3
# Stand-in for the analytics collector that utils/NativeAnalytics.kt posts to (an outside server):
# a small working collector for runs on this machine. It takes POST /v1/collect with the headers
# x-collect-key (must equal --key) and x-ingest-source, and a JSON body {"events": [...]}; it
# answers 401 for a wrong key, 400 for a body that is not such a batch, 200 otherwise, and prints
# each accepted event (and appends it to --out, one JSON a line, when given).
#
# Run:  python3 stubs/collector/collector.py [--port 8790] [--key local-run] [--out events.jsonl]
# and point the app at it with the system property analytics.collect.url, e.g. for the start command:
#   mvn -q -o test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false \
#       -Danalytics.collect.url=http://localhost:8790/v1/collect
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser(description="analytics collector stand-in")
parser.add_argument("--port", type=int, default=8790)
parser.add_argument("--key", default="local-run", help="the collect key the app must send")
parser.add_argument("--out", help="file to append accepted events to (JSON lines)")
args = parser.parse_args()


class Collector(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/v1/collect":
            return self.answer(404, {"error": "not found"})
        if self.headers.get("x-collect-key") != args.key:
            return self.answer(401, {"error": "bad collect key"})
        try:
            events = json.loads(raw)["events"]
            if not isinstance(events, list) or not all(isinstance(e, dict) and e.get("event_name") for e in events):
                raise ValueError("events must be objects with an event_name")
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, {"error": str(e)})
        source = self.headers.get("x-ingest-source", "-")
        for event in events:
            print(f"[{source}] {event['event_name']} {json.dumps(event.get('props', {}), ensure_ascii=False)}", flush=True)
            if args.out:
                with open(args.out, "a", encoding="utf-8") as out:
                    out.write(json.dumps(event, ensure_ascii=False) + "\n")
        self.answer(200, {"accepted": len(events)})

    def log_message(self, format, *a):
        pass


print(f"collector on http://localhost:{args.port}/v1/collect (key {args.key})", flush=True)
ThreadingHTTPServer(("localhost", args.port), Collector).serve_forever()
