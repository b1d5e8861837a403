#!/usr/bin/env python3
"""Stand-in replacement of the widgets server, for development and testing of the Widgets app
(com.quadatra.widgets); not the real server. Standard library only.

    python3 stubs/server.py --port 8787 --data stubs/data [--host 127.0.0.1] [--token T]

Data folder: widgets/<id>.json ({id, def, data, state}; id defaults to the file name), optional
widgets.apk with its sidecar app.json ({"versionCode": 6, "versionName": "1.0.6"}), and the
generated runtime/ (token, versions.json, requests.json, claude.json).
"""
import argparse
import hashlib
import hmac
import json
import os
import queue
import re
import secrets
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, quote, unquote, urlsplit

ID_RE = re.compile(r"^[A-Za-z0-9_-]+$")  # the app puts ids into URL paths and file names as-is
POLL_SECONDS, KEEPALIVE_SECONDS, MAX_REQUESTS = 1.0, 15, 200


def log(msg):
    print(f"[stub] {msg}", file=sys.stderr, flush=True)


def obj(v):
    return v if isinstance(v, dict) else {}


def to_int(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return 0


def read_json(path, default=None):
    try:
        return json.loads(Path(path).read_text(encoding="utf-8"))
    except (OSError, ValueError):
        return default


def write_json(path, value):
    tmp = Path(f"{path}.tmp")  # not *.json, so the widget scan never sees it
    tmp.write_text(json.dumps(value, indent=2, ensure_ascii=False) + "\n", encoding="utf-8")
    os.replace(tmp, path)


def digest(value):
    return hashlib.sha256(json.dumps(value, sort_keys=True).encode()).hexdigest()


def stamp(path):
    try:
        st = path.stat()
    except OSError:
        return None
    return st.st_mtime_ns, st.st_size


class Hub:
    """Everything the server knows. Callers hold self.lock around every method."""

    def __init__(self, data):
        self.data, self.wdir, self.rdir = data, data / "widgets", data / "runtime"
        self.wdir.mkdir(parents=True, exist_ok=True)
        self.rdir.mkdir(exist_ok=True)
        self.lock = threading.RLock()
        self.versions = obj(read_json(self.rdir / "versions.json"))  # id -> counters + hashes
        self.requests = read_json(self.rdir / "requests.json", [])
        self.claude = obj(read_json(self.rdir / "claude.json"))
        self.widgets = {}  # id -> {"path": Path, "doc": the file's JSON}
        self.files = {}  # path -> (stamp, id or None), to re-read only what changed
        self.clients = set()  # one event queue per open stream
        self.started = False
        self.poll()
        self.app_stamp, self.started = self.app_files(), True

    def emit(self, event, payload):
        for q in self.clients:
            q.put((event, payload))

    def poll(self):
        """Re-read widget files whose mtime/size moved, drop vanished ones, watch the apk."""
        found = {}
        for path in sorted(self.wdir.glob("*.json")):
            st, prev = stamp(path), self.files.get(path)
            if st and prev and prev[0] == st:
                found[path] = prev
                continue
            wid = prev[1] if prev else None  # a file broken mid-edit keeps its last good copy
            doc = read_json(path)
            if not isinstance(doc, dict):
                log(f"{path.name}: not a JSON object, ignored until it changes")
            elif ID_RE.match(str(doc.get("id") or path.stem)):
                wid = str(doc.get("id") or path.stem)
                self.load(wid, path, doc)
            else:
                log(f"{path.name}: id must match {ID_RE.pattern}, ignored")
                wid = None
            found[path] = (st, wid)
        alive = {wid for _, wid in found.values()}
        for wid in [w for w in self.widgets if w not in alive]:
            del self.widgets[wid]
            self.emit("deleted", {"id": wid})
        self.files = found
        if self.started and self.app_files() != self.app_stamp:
            self.app_stamp = self.app_files()
            self.emit("app", {"versionCode": self.app()["versionCode"]})

    def load(self, wid, path, doc):
        """Take a (re-)read file; count def/data changes by content, not by mtime."""
        hdef, hdata = digest(obj(doc.get("def"))), digest(obj(doc.get("data")))
        v = self.versions.get(wid)
        changed = v is None
        if changed:
            v = self.versions[wid] = {"version": 1, "dataVersion": 1, "def": hdef, "data": hdata}
        if v["def"] != hdef:
            v["version"], v["def"], changed = v["version"] + 1, hdef, True
        if v["data"] != hdata:
            v["dataVersion"], v["data"], changed = v["dataVersion"] + 1, hdata, True
        created = wid not in self.widgets
        self.widgets[wid] = {"path": path, "doc": doc}
        if changed:
            write_json(self.rdir / "versions.json", self.versions)
        if changed or created:
            self.emit("widget", dict(self.row(wid), created=created))
        if changed or (created and self.started):
            self.finish_requests(wid)

    def write_back(self, wid):
        w = self.widgets[wid]
        write_json(w["path"], w["doc"])
        self.files[w["path"]] = (stamp(w["path"]), wid)

    def name(self, wid):
        return str(obj(self.widgets[wid]["doc"].get("def")).get("name") or wid)

    def row(self, wid):
        v = self.versions[wid]
        return {"id": wid, "name": self.name(wid), "version": v["version"],
                "dataVersion": v["dataVersion"]}

    def full(self, wid):
        doc, v = self.widgets[wid]["doc"], self.versions[wid]
        return {"id": wid, "def": obj(doc.get("def")), "data": obj(doc.get("data")),
                "state": obj(doc.get("state")), "version": v["version"],
                "dataVersion": v["dataVersion"]}

    def set_state(self, wid, changes):
        doc = self.widgets[wid]["doc"]
        doc["state"] = {**obj(doc.get("state")), **changes}  # state alone bumps no version
        self.write_back(wid)
        return doc["state"]

    def action(self, wid, name, payload):
        doc = self.widgets[wid]["doc"]
        data = doc["data"] = obj(doc.get("data"))
        if isinstance(payload, dict):
            data.update(payload)
        else:
            data[name] = payload
        v = self.versions[wid]
        v["dataVersion"], v["data"] = v["dataVersion"] + 1, digest(data)
        write_json(self.rdir / "versions.json", self.versions)
        self.write_back(wid)
        self.emit("widget", dict(self.row(wid), created=False))
        self.finish_requests(wid)
        return v["dataVersion"]

    def add_request(self, body):
        r = {"id": uuid.uuid4().hex[:12], "widgetId": body.get("widgetId"), "text": body["text"],
             "context": body.get("context", {}), "source": body.get("source") or "",
             "status": "pending",
             "createdAt": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")}
        self.requests = (self.requests + [r])[-MAX_REQUESTS:]
        write_json(self.rdir / "requests.json", self.requests)
        return r

    def finish_requests(self, wid):
        """Pending requests naming this widget are done once its def or data has changed."""
        pending = [r for r in self.requests if r["widgetId"] == wid and r["status"] == "pending"]
        for r in pending:
            r.update(status="done",
                     reply=f"Updated {self.name(wid)} (version {self.versions[wid]['version']})")
            self.emit("edit-request", {k: r[k] for k in ("id", "widgetId", "status", "reply")})
        if pending:
            write_json(self.rdir / "requests.json", self.requests)

    def app_files(self):
        return stamp(self.data / "widgets.apk"), stamp(self.data / "app.json")

    def app(self):
        apk = self.data / "widgets.apk"
        if not apk.is_file():
            return {"versionCode": 0, "versionName": "", "sha256": ""}
        meta = obj(read_json(self.data / "app.json"))
        return {"versionCode": to_int(meta.get("versionCode")),
                "versionName": str(meta.get("versionName") or ""),
                "sha256": hashlib.sha256(apk.read_bytes()).hexdigest()}


class Handler(BaseHTTPRequestHandler):
    hub: Hub
    token: str

    def send_json(self, code, value):
        body = json.dumps(value).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        raw = self.rfile.read(max(0, int(self.headers.get("Content-Length") or 0)))
        value = json.loads(raw) if raw.strip() else {}
        if not isinstance(value, dict):
            raise ValueError("expected a JSON object")
        return value

    def route(self):
        method, url = self.command, urlsplit(self.path)
        path = url.path.rstrip("/")
        if method == "GET" and path == "/widgets.apk":
            return self.send_apk()
        if not path.startswith("/v1/"):
            return self.send_json(404, {"error": "not found"})
        auth = self.headers.get("Authorization", "").encode()
        if not hmac.compare_digest(auth, f"Bearer {self.token}".encode()):
            return self.send_json(401, {"error": "missing or wrong bearer token"})
        if method == "GET" and path == "/v1/stream":
            return self.stream()
        try:
            body = self.read_body() if method in ("POST", "PUT") else {}
        except ValueError as e:
            return self.send_json(400, {"error": f"malformed JSON body: {e}"})
        parts = [unquote(p) for p in path.split("/")[2:]]
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        with self.hub.lock:
            self.hub.poll()
            code, value = self.dispatch(method, parts, query, body)
        self.send_json(code, value)

    do_GET = do_POST = do_PUT = route

    def dispatch(self, method, parts, query, body):
        hub, n = self.hub, len(parts)
        if parts[0] == "widgets":
            wid = parts[1] if n > 1 else None
            if wid is not None and wid not in hub.widgets:
                return 404, {"error": f"no widget {wid!r}"}
            if method == "GET" and n == 1:
                return 200, {"widgets": [hub.row(w) for w in sorted(hub.widgets)]}
            if method == "GET" and n == 2:
                return 200, hub.full(wid)
            if method == "POST" and n == 3 and parts[2] == "state":
                if not isinstance(body.get("set"), dict):
                    return 400, {"error": 'body must be {"set": {...}}'}
                return 200, {"ok": True, "state": hub.set_state(wid, body["set"])}
            if method == "POST" and n == 4 and parts[2] == "actions" and parts[3]:
                return 200, {"ok": True,
                             "dataVersion": hub.action(wid, parts[3], body.get("payload"))}
        if parts == ["edit-requests"] and method == "POST":
            if not isinstance(body.get("text"), str) or not body["text"].strip():
                return 400, {"error": "text is required"}
            if not isinstance(body.get("widgetId"), (str, type(None))):
                return 400, {"error": "widgetId must be a string or null"}
            return 201, hub.add_request(body)
        if parts == ["edit-requests"] and method == "GET":
            wid, limit = query.get("widgetId"), max(0, to_int(query.get("limit", 5)))
            rows = [r for r in reversed(hub.requests) if not wid or r["widgetId"] == wid]
            return 200, {"requests": rows[:limit]}
        if parts == ["config", "claude"] and method == "PUT":
            fire_url, token = body.get("fireUrl") or "", body.get("token") or ""
            if not isinstance(fire_url, str) or not isinstance(token, str):
                return 400, {"error": "fireUrl and token must be strings"}
            hub.claude = {"fireUrl": fire_url, "token": token}
            write_json(hub.rdir / "claude.json", hub.claude)
        if parts == ["config", "claude"] and method in ("GET", "PUT"):
            return 200, {"configured": bool(hub.claude.get("fireUrl") and hub.claude.get("token"))}
        if parts == ["app"] and method == "GET":
            return 200, hub.app()
        return 404, {"error": "not found"}

    def send_apk(self):
        apk = self.hub.data / "widgets.apk"
        if not apk.is_file():
            return self.send_json(404, {"error": "no apk in the data folder"})
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(apk.stat().st_size))
        self.end_headers()
        with open(apk, "rb") as f:
            while chunk := f.read(1 << 16):
                self.wfile.write(chunk)

    def sse(self, event, payload):
        self.wfile.write(f"event: {event}\ndata: {json.dumps(payload)}\n\n".encode())
        self.wfile.flush()

    def stream(self):
        with self.hub.lock:
            self.hub.poll()
            q = queue.Queue()
            self.hub.clients.add(q)
            hello = {"widgets": [self.hub.row(w) for w in sorted(self.hub.widgets)],
                     "app": self.hub.app()["versionCode"]}
        try:
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            self.sse("hello", hello)
            while True:
                try:
                    self.sse(*q.get(timeout=KEEPALIVE_SECONDS))
                except queue.Empty:
                    self.wfile.write(b": keep-alive\n\n")
                    self.wfile.flush()
        except ConnectionError:
            pass  # the app hung up (broken pipe / reset); it reconnects by itself
        finally:
            with self.hub.lock:
                self.hub.clients.discard(q)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], ConnectionError):  # stay quiet about hang-ups
            super().handle_error(request, client_address)


def watch(hub):
    while True:
        time.sleep(POLL_SECONDS)
        try:
            with hub.lock:
                hub.poll()
        except Exception as e:  # keep watching, whatever a half-written file does
            log(f"poll failed: {e!r}")


def stored_token(path):
    token = path.read_text().strip() if path.exists() else ""
    if not token:
        token = secrets.token_urlsafe(24)
        path.write_text(token + "\n")
        path.chmod(0o600)
    return token


def main():
    ap = argparse.ArgumentParser(description="Stand-in widgets server for developing the app.")
    ap.add_argument("--host", default="127.0.0.1", help="address to bind (default 127.0.0.1)")
    ap.add_argument("--port", type=int, default=8787, help="port (default 8787; 0 = any free)")
    ap.add_argument("--data", type=Path, default=Path(__file__).parent / "data",
                    help="data folder (default: the data folder next to this file)")
    ap.add_argument("--token", help="bearer token (default: generated, kept in <data>/runtime)")
    args = ap.parse_args()
    Handler.hub = Hub(args.data.resolve())
    Handler.token = args.token or stored_token(Handler.hub.rdir / "token")
    server = Server((args.host, args.port), Handler)
    threading.Thread(target=watch, args=(Handler.hub,), daemon=True).start()
    origin = f"http://{args.host}:{server.server_port}"
    log(f"stand-in widgets server on {origin}, data in {Handler.hub.data}; pairing link:")
    print(f"riwidgets://pair?server={quote(origin, safe='')}&token={quote(Handler.token, safe='')}",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
