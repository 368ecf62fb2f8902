"""Stand-in for DemoArchive's server, which can't be had here: serves the demos, users and comments
of the JSON files beside it and the files in files/, checks logins and keeps ratings in memory.
Run: python3 stubs/server.py (on localhost:8080)."""
import json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
demos, users, comments = (json.load(open(os.path.join(HERE, n + ".json"))) for n in ("demos", "users", "comments"))
ratings = {}  # (demo_id, uid) -> rating


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, code=200):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        path = os.path.join(HERE, "files", os.path.basename(url.path))
        if url.path == "/demos":
            self.answer([self.demo(d) for d in demos])
        elif url.path == "/comments":
            self.answer([c for c in comments if [c["demo_id"]] == parse_qs(url.query).get("demo_id")])
        elif url.path.startswith("/files/") and os.path.isfile(path):
            self.answer(open(path, "rb").read())
        else:
            self.answer({"error": True, "error_msg": "No such file"}, 404)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())
        get = lambda key: form.get(key, [""])[0]
        if self.path == "/login":
            user = [u for u in users if get("email") and (u["email"], u["password"]) == (get("email"), get("password"))]
            self.answer({"error": False, "uid": user[0]["uid"], "user": {"name": user[0]["name"], "email": user[0]["email"]}}
                        if user else {"error": True, "error_msg": "Wrong email or password"})
        elif self.path == "/rating":
            self.answer(self.rate(get("demo_id"), get("userid"), get("rating")))
        else:
            self.answer({"error": True, "error_msg": "Not found"}, 404)

    def demo(self, d):
        files = "http://%s/files/" % self.headers["Host"]
        given = [r for (demo_id, _), r in ratings.items() if demo_id == d["demo_id"]]
        rating = sum(given) / len(given) if given else float(d["demo_rating"])
        return dict(d, image=files + d["image"], zip=files + d["zip"], demo_rating=str(rating))

    def rate(self, demo_id, uid, rating):
        if not any(d["demo_id"] == demo_id for d in demos):
            return {"error": True, "error_msg": "Unknown demo"}
        if not any(u["uid"] == uid for u in users):
            return {"error": True, "error_msg": "Unknown user"}
        if not rating.replace(".", "", 1).isdigit() or float(rating) > 5:
            return {"error": True, "error_msg": "A rating is from 0 to 5"}
        ratings[(demo_id, uid)] = float(rating)
        return {"error": False}


ThreadingHTTPServer(("localhost", 8080), Handler).serve_forever()
