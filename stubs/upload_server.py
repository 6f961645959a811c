"""Stand-in for the upload server. POST /app/dataUpload records the send form's multipart fields
and answers with them (400 when the form names no recipient); GET /msgviewer/showTemplateThumbnail.do
answers a PNG of the user's template, one solid colour each; GET /msgviewer/chooseTemplate.do lists
the templates, and its links set the user's template. Usage: python3 upload_server.py PORT"""
import html, json, os, struct, sys, zlib
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

TEMPLATES = [("Classic", (200, 40, 40)), ("Ocean", (40, 90, 200)), ("Forest", (40, 160, 70))]
chosen = {}  # user name -> index in TEMPLATES
messages = os.path.join(os.path.dirname(os.path.abspath(__file__)), "target", "messages.jsonl")


def png(rgb, size=48):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    pixels = (b"\0" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(pixels)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if urlparse(self.path).path != "/app/dataUpload":
            return self.answer(404, "text/plain", b"not found")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        form = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
        fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True).decode()
                  for part in form.iter_parts()} if form.is_multipart() else {}
        if not fields.get("toEmail") and not fields.get("toSms"):
            return self.answer(400, "text/plain", b"no recipient: toEmail or toSms is required")
        with open(messages, "a") as out:
            out.write(json.dumps(fields) + "\n")
        reply = "message recorded: " + ", ".join(f"{k}={v}" for k, v in fields.items())
        self.answer(200, "text/plain; charset=utf-8", reply.encode())

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        user = query.get("userName", "")
        if url.path == "/msgviewer/showTemplateThumbnail.do":
            return self.answer(200, "image/png", png(TEMPLATES[chosen.get(user, 0)][1]))
        if url.path != "/msgviewer/chooseTemplate.do":
            return self.answer(404, "text/plain", b"not found")
        if query.get("template", "").isdigit() and int(query["template"]) < len(TEMPLATES):
            chosen[user] = int(query["template"])
        items = "".join(
            f'<li><a href="chooseTemplate.do?userName={quote(user)}&amp;template={i}">{name}</a>'
            + (" (chosen)" if chosen.get(user, 0) == i else "") + "</li>"
            for i, (name, _) in enumerate(TEMPLATES))
        page = f"<html><body><h1>Templates for {html.escape(user)}</h1><ul>{items}</ul></body></html>"
        self.answer(200, "text/html; charset=utf-8", page.encode())

    def answer(self, status, kind, data):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
