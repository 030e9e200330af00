#!/usr/bin/env python3
"""Stand-in for every server the app calls, for runs on this machine only.

It is not the real service. One process answers all the app's hosts (stubs/hosts points them at
127.0.0.1) over http on port 80 and https on 443, with a self-signed certificate made by keytool.
Accounts, games, boards, articles, images, the newest app version and push links come from
stubs/data.json; everything the app sends is checked and kept in memory:
  - sign-in (a plain stand-in for a sign-in service): passwords of data.json's users only,
    authentication tokens, persistent tokens and session cookies;
  - profile of the session's user; game list, version, board ids;
  - board data, article posts (one new post per user in 20 seconds), image upload (its answer
    arrives in two parts, as over a slow network) and fetch;
  - push gateway (over https only, as it gets sign-in tokens; device registrations by device key)
    and push link redirects;
  - usage codes (nrd and nls hosts).
/_stub/state, /_stub/reset and /_stub/version on any host let tests read and reset that state.

Usage: python3 stub_server.py [--dir RUNTIME_DIR] [--http PORT] [--https PORT]
"""
import argparse
import json
import os
import secrets
import ssl
import struct
import subprocess
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STORE_PASS = "stubpass"
HTTPS_HOSTS = ["sign.portal.example", "m.gameportal.example", "www.gameportal.example",
               "mmobileapi.portal.example", "fileup.example", "push.api.example"]
WRITE_INTERVAL = 20
LOCK = threading.Lock()
STATE = {}


def reset():
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        data = json.load(f)
    STATE.clear()
    STATE.update(data=data, auth={}, persistent={}, sessions={}, sign_ins=0, rd_codes=[], pv_urls=[],
                 uploads={}, devices={}, last_post={}, next_seq=1 + max(
                     [a["seq"] for a in data["articles"]] or [0]),
                 articles={a["seq"]: dict(a, parentSeq=0) for a in data["articles"]})


def user(uid):
    return next((u for u in STATE["data"]["users"] if u["id"] == uid), None)


def png(rgb, size=64):
    row = b"\x00" + bytes(rgb) * size
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def make_certificate(runtime):
    keystore = os.path.join(runtime, "stub-keystore.p12")
    pem = os.path.join(runtime, "stub.pem")
    if not os.path.exists(keystore):
        san = ",".join("dns:" + h for h in HTTPS_HOSTS)
        subprocess.run(["keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=stub", "-ext", "SAN=" + san,
                        "-storetype", "PKCS12", "-keystore", keystore, "-storepass", STORE_PASS,
                        "-keypass", STORE_PASS], check=True, capture_output=True)
    if not os.path.exists(pem) or os.path.getmtime(pem) < os.path.getmtime(keystore):
        subprocess.run(["openssl", "pkcs12", "-in", keystore, "-passin", "pass:" + STORE_PASS,
                        "-nodes", "-out", pem], check=True, capture_output=True)
    return pem


def form(body, content_type):
    charset = "utf-8"
    for part in content_type.split(";"):
        if part.strip().lower().startswith("charset="):
            charset = part.split("=", 1)[1].strip()
    return {k: v[0] for k, v in parse_qs(body.decode("ascii", "replace"), keep_blank_values=True,
                                         encoding=charset).items()}


def cookies(header):
    jar = {}
    for part in (header or "").split(";"):
        if "=" in part:
            name, value = part.split("=", 1)
            jar[name.strip()] = value.strip()
    return jar


def multipart_file(body, content_type, field):
    boundary = content_type.split("boundary=", 1)[1].strip().strip('"').encode()
    for part in body.split(b"--" + boundary):
        head, sep, content = part.partition(b"\r\n\r\n")
        if sep and b'name="%s"' % field.encode() in head:
            return content[:-2] if content.endswith(b"\r\n") else content
    return None


class Handler(BaseHTTPRequestHandler):
    server_version = "stub"

    def log_message(self, fmt, *args):
        pass

    def reply(self, status=200, body=b"", ctype="application/json; charset=utf-8", headers=(), split=0):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if split:
            self.wfile.write(body[:split])
            self.wfile.flush()
            time.sleep(0.2)
            body = body[split:]
        self.wfile.write(body)

    def session_user(self):
        return STATE["sessions"].get(cookies(self.headers.get("Cookie")).get("SSID"))

    def do_GET(self):
        self.route("GET", b"")

    def do_POST(self):
        self.route("POST", self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def route(self, method, body):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        fields = form(body, self.headers.get("Content-Type", "")) if method == "POST" else {}
        with LOCK:
            if url.path.startswith("/_stub/"):
                return self.control(url.path, fields)
            target = ROUTES.get((method, host, url.path))
            if target is None:
                for (m, h, prefix), fn in PREFIX_ROUTES.items():
                    if m == method and h == host and url.path.startswith(prefix):
                        target = fn
            if target is None:
                return self.reply(404, {"error": "no such page"})
            return target(self, url, query, fields, body)

    def control(self, path, fields):
        if path == "/_stub/reset":
            reset()
        elif path == "/_stub/version":
            STATE["data"]["version"]["version"] = fields["version"]
        state = {k: STATE[k] for k in ("sign_ins", "rd_codes", "pv_urls", "devices")}
        state["articles"] = sorted(STATE["articles"].values(), key=lambda a: a["seq"])
        state["uploads"] = sorted(STATE["uploads"])
        state["sessions"] = sorted(STATE["sessions"].values())
        return self.reply(200, state)

    # sign-in
    def authenticate(self, url, query, fields, body):
        STATE["sign_ins"] += 1
        token = fields.get("persistentSignToken")
        if token is not None:
            uid = STATE["persistent"].get(token)
            if uid is None:
                return self.sign_error(3, "자동 로그인 정보가 만료되었습니다.")
        else:
            found = user(fields.get("id", ""))
            if found is None or found["password"] != fields.get("password"):
                return self.sign_error(1, "아이디 또는 비밀번호가 일치하지 않습니다.")
            uid = found["id"]
        auth = secrets.token_hex(16)
        STATE["auth"][auth] = uid
        headers = [("ResultCode", "0")]
        if fields.get("isPersisted") == "true":
            persistent = secrets.token_hex(16)
            STATE["persistent"][persistent] = uid
            headers.append(("PersistentSignToken", persistent))
        return self.reply(200, auth, "text/plain; charset=utf-8", headers)

    def sign_error(self, code, message):
        return self.reply(200, "", "text/plain", [("ResultCode", str(code)),
                                                  ("ResultMessage", quote(message))])

    def signin(self, url, query, fields, body):
        uid = STATE["auth"].get(fields.get("authenticationToken"))
        if uid is None:
            return self.reply(401, "", "text/plain")
        sid = secrets.token_hex(16)
        STATE["sessions"][sid] = uid
        return self.reply(200, "", "text/plain", [
            ("Set-Cookie", "SSID=%s; domain=portal.example; path=/" % sid),
            ("Set-Cookie", "LOGINID=%s; domain=portal.example; path=/" % uid)])

    def profile(self, url, query, fields, body):
        found = user(self.session_user() or "")
        if found is None:
            return self.reply(200, {"status": 0})
        return self.reply(200, {"status": 1, "nickname": found["nickname"], "cash": found["cash"],
                                "memoCnt": found["memo"], "pushCnt": found["push"]})

    # portal api
    def games(self, url, query, fields, body):
        return self.reply(200, {"games": STATE["data"]["games"]})

    def version(self, url, query, fields, body):
        if fields.get("gameCode") != "netmarbleapp":
            return self.reply(200, {"error": "unknown game"})
        return self.reply(200, {"game": STATE["data"]["version"]})

    def boards(self, url, query, fields, body):
        return self.reply(200, {"boards": [{"boardId": b["boardId"],
                                            "boardUrlSmartPhone": b["boardUrlSmartPhone"]}
                                           for b in STATE["data"]["boards"]]})

    def usage_code(self, url, query, fields, body):
        STATE["rd_codes"].append(url.path[1:])
        return self.reply(200, "", "text/plain")

    def page_view(self, url, query, fields, body):
        STATE["pv_urls"].append(query.get("nls_url", ""))
        return self.reply(200, "", "text/plain")

    # boards
    def board(self, board_id):
        return next((b for b in STATE["data"]["boards"] if b["boardId"] == board_id), None)

    def board_data(self, url, query, fields, body):
        uid = self.session_user()
        if uid is None:
            return self.reply(200, {"isSignIn": False})
        board = self.board(query.get("boardId"))
        if board is None:
            return self.reply(200, {"message": quote("없는 게시판입니다."), "successYn": "false"})
        answer = {"isSignIn": True, "imageAttachRequired": board["imageAttachRequired"],
                  "categories": board["categories"]}
        if not url.path.endswith("/write"):
            article = STATE["articles"].get(int(query.get("seq") or 0))
            if article is None or article["boardId"] != board["boardId"]:
                return self.reply(200, {"message": quote("없는 글입니다."), "successYn": "false"})
            if url.path.endswith("/modify") and article["author"] != uid:
                return self.reply(200, {"message": quote("내가 쓴 글만 고칠 수 있습니다."), "successYn": "false"})
            answer["article"] = {"seq": str(article["seq"]), "categorySeq": str(article["categorySeq"]),
                                 "boardId": article["boardId"], "title": quote(article["title"]),
                                 "contents": quote(article["contents"])}
            answer["imgUrls"] = {"imgUrl%d" % (i + 1): u for i, u in enumerate(article["imgUrls"])}
        return self.reply(200, answer)

    def post_article(self, url, query, fields, body):
        uid = self.session_user()
        if uid is None:
            return self.post_result(False, quote("로그인이 필요합니다."))
        board = self.board(fields.get("boardId"))
        if board is None:
            return self.post_result(False, quote("없는 게시판입니다."))
        kind = url.path.rsplit("/", 1)[1]
        images = [unquote(fields.get("boardScreenshotUrl%d" % i, "")) for i in range(1, 11)]
        images = [u for u in images if u]
        title, contents = unquote(fields.get("title", "")), unquote(fields.get("contents", ""))
        category = int(fields.get("categorySeq") or 0)
        if not title or not contents:
            return self.post_result(False, quote("제목과 내용을 입력해 주세요."))
        if board["categories"] and category not in [c["seq"] for c in board["categories"]]:
            return self.post_result(False, quote("말머리를 선택해 주세요."))
        if board["imageAttachRequired"] and not images:
            return self.post_result(False, quote("사진을 첨부해 주세요."))
        now = time.time()
        if kind == "modify":
            article = STATE["articles"].get(int(fields.get("seq") or 0))
            if article is None or article["author"] != uid:
                return self.post_result(False, quote("내가 쓴 글만 고칠 수 있습니다."))
        else:
            if now - STATE["last_post"].get(uid, 0) < WRITE_INTERVAL:
                return self.post_result(False, "limitedWriteTime")
            parent = int(fields.get("seq") or 0) if kind == "reply" else 0
            if kind == "reply" and parent not in STATE["articles"]:
                return self.post_result(False, quote("없는 글입니다."))
            article = {"seq": STATE["next_seq"], "boardId": board["boardId"], "author": uid,
                       "parentSeq": parent}
            STATE["next_seq"] += 1
            STATE["articles"][article["seq"]] = article
            STATE["last_post"][uid] = now
        article.update(categorySeq=category, title=title, contents=contents, imgUrls=images)
        page = board["boardUrlSmartPhone"].rstrip("/") + "/view?seq=%d" % article["seq"]
        return self.post_result(True, None, page, article["seq"])

    def post_result(self, ok, message, return_url=None, seq=None):
        log = {"successYn": ok}
        if message is not None:
            log["message"] = message
        answer = {"articleSeqResponse": {"logResponse": log}}
        if ok:
            answer["articleSeqResponse"]["seq"] = seq
            answer["returnUrl"] = return_url
        return self.reply(200, answer)

    # images
    def upload(self, url, query, fields, body):
        data = multipart_file(body, self.headers.get("Content-Type", ""), "userFile")
        if not data or not data.startswith(b"\xff\xd8"):
            return self.reply(200, [{"error": "userFile must be a JPEG image"}])
        name = "%d.jpg" % (len(STATE["uploads"]) + 1)
        STATE["uploads"][name] = data
        return self.reply(200, [{"url": "http://fileup.example/upload/files/" + name}], split=16)

    def image(self, url, query, fields, body):
        name = url.path.rsplit("/", 1)[1]
        if name in STATE["uploads"]:
            return self.reply(200, STATE["uploads"][name], "image/jpeg")
        if name in STATE["data"]["images"]:
            return self.reply(200, png(STATE["data"]["images"][name]), "image/png")
        return self.reply(404, b"", "text/plain")

    # push
    def push_link(self, url, query, fields, body):
        link = next((p for p in STATE["data"]["pushLinks"] if p["id"] == url.path.rsplit("/", 1)[1]), None)
        if link is None:
            return self.reply(404, b"", "text/plain")
        location = link["page"] + ("," + link["image"] if link.get("image") else "")
        return self.reply(302, b"", "text/plain", [("Location", location)])

    def push_gateway(self, url, query, fields, body):
        if not isinstance(self.connection, ssl.SSLSocket):
            return self.reply(403, {"error": "https only"})
        request = json.loads(fields.get("forwarddata") or "{}")
        msg_id, q = request.get("msgid", ""), request.get("query", {})
        devices = STATE["devices"]
        if msg_id == "NSP2::MS::RegisterPushInfo_Req":
            device = dict(DEVICE_FIELDS, **q.get("mobileDeviceInfo", {}))
            push = dict(PUSH_FIELDS, **q.get("pushInfo", {}))
            code = 0 if device["deviceKey"] and push["pushRegistrationID"] else 1
            if code == 0:
                devices[device["deviceKey"]] = {"device": device, "push": push, "read": False}
            info = {"mobileDeviceInfo": device, "pushInfo": push}
        elif msg_id == "NSP2::MS::UpdatePushInfo_Req":
            push = dict(PUSH_FIELDS, **q.get("pushInfo", {}))
            entry = devices.get(q.get("deviceKey"))
            code = 1 if entry is None else 0
            if entry:
                entry["push"] = push
            info = {"deviceKey": q.get("deviceKey", ""), "pushInfo": push}
        elif msg_id == "NSP2::MS::UpdateMobileDeviceInfo_Req":
            device = dict(DEVICE_FIELDS, **q.get("mobileDeviceInfo", {}))
            entry = devices.get(device["deviceKey"])
            code = 1 if entry is None else 0
            if entry:
                entry["device"] = device
            info = {"mobileDeviceInfo": device}
        elif msg_id == "NSP2::MS::AllReadPushData_Req":
            entry = devices.get(q.get("deviceKey"))
            code = 1 if entry is None else 0
            if entry:
                entry["read"] = True
            info = {k: q.get(k, "") for k in ("serviceCode", "deviceKey", "CN", "userKey")}
        else:
            return self.reply(200, {"errorResult": {"resultCode": 1, "message": "unknown msgid"}})
        info.update(errorCode=code, requestKey=len(devices))
        return self.reply(200, {"verifyResult": {"resultCode": 0},
                                "forwardResult": {"msgid": msg_id.replace("_Req", "_Res"), "msginfo": info}})


DEVICE_FIELDS = {"deviceFirmwareVersion": "", "deviceKey": "", "deviceModelName": "", "deviceOSVersion": "",
                 "deviceType": 0, "macAddress": "", "simOperatorName": ""}
PUSH_FIELDS = {"CN": "", "pushAllowFlag": 0, "pushRegistrationID": "", "pushServiceType": 0,
               "serviceCode": "", "userKey": "", "version": ""}
ROUTES = {
    ("POST", "sign.portal.example", "/application/authenticate"): Handler.authenticate,
    ("POST", "sign.portal.example", "/application/signin"): Handler.signin,
    ("GET", "m.gameportal.example", "/api/user/me"): Handler.profile,
    ("GET", "mmobileapi.portal.example", "/v2-2/games/"): Handler.games,
    ("POST", "mmobileapi.portal.example", "/v2-2/version/"): Handler.version,
    ("GET", "mmobileapi.portal.example", "/v2-2/boards/"): Handler.boards,
    ("GET", "nls.portal.example", "/pv.asp"): Handler.page_view,
    ("POST", "fileup.example", "/upload/fileUpload"): Handler.upload,
    ("POST", "push.api.example", "/dargw/forward"): Handler.push_gateway,
}
for kind in ("write", "modify", "reply"):
    ROUTES[("GET", "m.gameportal.example", "/api/board/" + kind)] = Handler.board_data
    ROUTES[("POST", "m.gameportal.example", "/api/board/" + kind)] = Handler.post_article
PREFIX_ROUTES = {
    ("GET", "nrd.portal.example", "/"): Handler.usage_code,
    ("GET", "fileup.example", "/upload/files/"): Handler.image,
    ("GET", "push.api.example", "/link/"): Handler.push_link,
}


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--dir", default=os.path.join(HERE, "..", "target"))
    parser.add_argument("--http", type=int, default=80)
    parser.add_argument("--https", type=int, default=443)
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    reset()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(make_certificate(args.dir))
    plain = ThreadingHTTPServer(("127.0.0.1", args.http), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", args.https), Handler)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print("stub ready", flush=True)
    plain.serve_forever()


if __name__ == "__main__":
    main()
