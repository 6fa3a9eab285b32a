#!/usr/bin/env python3
"""Stand-in for the Lumi message server (the app's `getMessage` cloud function), for local runs.

Start:  python3 stubs/lumi-server/lumi_server.py [port]        (port 8787 by default)
Point the app at it with the system property  lumi.endpoint=http://localhost:8787/getMessage
(LumiMessageService reads it; without it the app asks the real server).

GET /getMessage?lang=en&os=android&time=<minutes of day>&count=<n>&v=<app version>[&name=<name>]
answers {"messages": [...]}: one greeting for each quarter hour from `time` on, written for that
time of day, in the asked language (English when it has no words for it), with the name if given.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

WORDS = {
    "en": {"parts": ["Good night", "Good morning", "Good afternoon", "Good evening"],
           "line": "{greet}{name}! It is {clock}. {hint}",
           "hints": ["Rest well, tomorrow's routine can wait.", "A glass of water starts the day well.",
                     "A short stretch keeps you going.", "Look back on what you did today."]},
    "ko": {"parts": ["좋은 밤이에요", "좋은 아침이에요", "좋은 오후예요", "좋은 저녁이에요"],
           "line": "{greet}{name}! 지금은 {clock}. {hint}",
           "hints": ["푹 쉬어요.", "물 한 잔으로 시작해요.", "잠깐 스트레칭해요.", "오늘을 돌아봐요."]},
}


def part_of_day(minutes):
    hour = minutes // 60
    return 0 if hour < 5 else 1 if hour < 12 else 2 if hour < 18 else 3 if hour < 22 else 0


def messages(lang, minutes, count, name):
    words = WORDS.get(lang.split("-")[0], WORDS["en"])
    out = []
    for i in range(count):
        m = (minutes + 15 * i) % (24 * 60)
        part = part_of_day(m)
        out.append(words["line"].format(greet=words["parts"][part], name=f", {name}" if name else "",
                                        clock=f"{m // 60:02d}:{m % 60:02d}", hint=words["hints"][part]))
    return out


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/getMessage":
            self.send_error(404)
            return
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            minutes, count = int(q.get("time", "0")), min(int(q.get("count", "12")), 48)
        except ValueError:
            self.send_error(400, "time and count must be numbers")
            return
        body = json.dumps({"messages": messages(q.get("lang", "en"), minutes, count, q.get("name"))},
                          ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"Lumi message server on http://localhost:{port}/getMessage")
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
