"""Stand-in for the Cognito identity service (a sign-in service): GetId gives a new identity id,
GetCredentialsForIdentity gives that identity the keys which the S3 stand-in accepts
(s3proxy.properties beside this file). Usage: python3 cognito.py PORT"""
import json, os, secrets, sys, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

here = os.path.dirname(os.path.abspath(__file__))
props = dict(line.strip().split("=", 1) for line in open(os.path.join(here, "s3proxy.properties"))
             if "=" in line and not line.startswith("#"))
identities = set()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        action = self.headers.get("X-Amz-Target", "").rsplit(".", 1)[-1]
        if action == "GetId":
            identity = "ap-northeast-1:" + str(uuid.uuid4())
            identities.add(identity)
            self.answer(200, {"IdentityId": identity})
        elif action == "GetCredentialsForIdentity" and body.get("IdentityId") in identities:
            self.answer(200, {"IdentityId": body["IdentityId"], "Credentials": {
                "AccessKeyId": props["s3proxy.identity"], "SecretKey": props["s3proxy.credential"],
                "SessionToken": secrets.token_hex(16), "Expiration": int(time.time()) + 3600}})
        elif action == "GetCredentialsForIdentity":
            self.answer(400, {"__type": "ResourceNotFoundException", "message": "unknown identity"})
        else:
            self.answer(400, {"__type": "UnknownOperationException", "message": action})

    def answer(self, status, data):
        out = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/x-amz-json-1.1")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
